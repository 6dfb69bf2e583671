package ru.weltarel.wolfy.tv.androidstb.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.weltarel.wolfy.tv.androidstb.StbPlayer;

/**
 * The launcher activity: opens the player screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, StbPlayer.class));
        finish();
    }
}

/*
 * Activity that inflates the greetings_dialog layout and writes the device model name from
 * Build.MODEL into its MarketModelText view.
 */
package ru.weltarel.wolfy.tv.androidstb.view;

import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.weltarel.wolfy.tv.androidstb.R;

/**
 * Dialog window showing the device model.
 */

public class GreetingsDialog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.greetings_dialog);

        // The layout must contain this id; otherwise findViewById returns null and setText throws.
        TextView textView = findViewById(R.id.MarketModelText);
        textView.setText(Build.MODEL);
    }

}

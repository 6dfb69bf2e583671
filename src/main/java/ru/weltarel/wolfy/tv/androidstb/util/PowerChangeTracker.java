/*
 * Turns the screen-on, screen-off and user-present system broadcasts into PowerChangedEvent posts
 * on the event bus. The constructor registers the receiver at once against the given activity.
 * Delivery continues until unregisterReceiver is called, and it should be given the same activity
 * so the registration can be found and removed.
 */
package ru.weltarel.wolfy.tv.androidstb.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import ru.weltarel.wolfy.tv.androidstb.util.events.PowerChangedEvent;

import kotlin.jvm.internal.Intrinsics;

import unnamed.EventBusHelper;

/**
 * Tracks screen on/off and user-present broadcasts and posts them as events.
 */
public final class PowerChangeTracker {
    /**
     * Assigned and registered in the constructor, and set to null only when unregistering throws.
     */
    private BroadcastReceiver receiver;

    public PowerChangeTracker(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        registerReceiver(activity);
    }

    private void registerReceiver(Activity activity) {
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(intent, "intent");


                // Broadcasts without an action are dropped; otherwise the action string is
                // forwarded unchanged, for example android.intent.action.SCREEN_OFF.
                String action = intent.getAction();
                if (action != null) {
                    EventBusHelper.post(new PowerChangedEvent(action));
                }
            }
        };
        activity.registerReceiver(receiver, intentFilter);
    }

    public void unregisterReceiver(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // An IllegalArgumentException, which Android raises when this receiver is not registered
        // with the activity, is swallowed and the reference is cleared.
        try {
            activity.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            receiver = null;
        }
    }

}

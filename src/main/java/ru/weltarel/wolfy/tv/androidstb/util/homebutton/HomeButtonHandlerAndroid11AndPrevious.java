/*
 * Detects the home key by listening for CLOSE_SYSTEM_DIALOGS broadcasts whose reason extra is
 * homekey, and forwards each press to onHomePressed of the HomeButtonHandler base. The constructor
 * stores the context, installs the listener, creates the receiver and registers it, in that order.
 * unregisterSystemDialogReceiver removes the registration through the same context.
 */
package ru.weltarel.wolfy.tv.androidstb.util.homebutton;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import unnamed.HomeButtonHandler;

/**
 * Handler for pressing the home key
 */
final public class HomeButtonHandlerAndroid11AndPrevious extends HomeButtonHandler {
    private final Context context;

    /**
     * Static, so every new handler replaces it, and presses reach the most recently constructed
     * handler.
     */
    private static HomeKeyListener homeKeyListener;

    private SystemDialogCloseReceiver systemDialogReceiver;

    public static final Companion companion = new Companion(null);

    private static final String reasonExtraKey = "reason";

    private static final String homeKeyValue = "homekey";

    /**
     * Holds no reference to a handler instance; it reaches the handler only through the static
     * listener.
     */
    public static final class SystemDialogCloseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");

            if (Intrinsics.areEqual("android.intent.action.CLOSE_SYSTEM_DIALOGS", intent.getAction())) {
                String reason = intent.getStringExtra(reasonExtraKey);
                // Only the homekey reason triggers the listener; closes with any other reason, or
                // with no reason, are ignored.
                if (homeKeyListener != null && Intrinsics.areEqual(homeKeyValue, reason)) {
                    // home key pressed
                    HomeKeyListener listener = homeKeyListener;
                    if (listener != null) {
                        listener.onHomeKeyPressed();
                    }
                }
            }
        }
    }

    private void registerSystemDialogReceiver() {
        // Registers only once the receiver exists, which is why the constructor assigns the field
        // before calling this.
        if ((systemDialogReceiver != null)) {
            IntentFilter intentFilter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            context.registerReceiver(systemDialogReceiver, intentFilter);
        }
    }

    @Override
    public void unregisterSystemDialogReceiver() {
        if ((systemDialogReceiver != null)) {
            context.unregisterReceiver(systemDialogReceiver);
        }
    }

    public interface HomeKeyListener {
        /**
         * called in case of pressing the home button
         */
        void onHomeKeyPressed();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    public HomeButtonHandlerAndroid11AndPrevious(Context context) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;

        // The listener is installed before the receiver is registered, so the first matching
        // broadcast already finds a listener.
        homeKeyListener = new HomeKeyListener() {
            @Override
            public void onHomeKeyPressed() {
                onHomePressed();
            }
        };
        systemDialogReceiver = new SystemDialogCloseReceiver();
        registerSystemDialogReceiver();
    }
}

/*
 * Application subclass that prepares the process at start-up. setupLogging overrides a hook of
 * App. onCreate runs the base start-up first, then creates notification channels, then schedules
 * the feeds update worker.
 */
package ru.weltarel.wolfy.tv.androidstb.model;

import ru.weltarel.wolfy.tv.androidstb.R;
import ru.weltarel.wolfy.tv.androidstb.feeds.FeedsUpdateWorker;
import ru.weltarel.wolfy.tv.appcore.model.App;

import unnamed.Logger;
import unnamed.NotificationChannels;

/**
 * main class
 */
final public class StbAppContext extends App {

    @Override
    public void setupLogging() {
        // Logger.init runs only when the isTv resource is true, while debug output is switched off
        // in every case.
        boolean isTv = getResources().getBoolean(R.bool.isTv);
        if (isTv) {
            String appName = getString(R.string.appname);
            Logger.init(getApplicationContext(), appName);
        }
        Logger.setDebug(false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setupNotificationChannels();

        FeedsUpdateWorker.Companion.scheduleFeedsUpdate(this);
    }

    private void setupNotificationChannels() {
        // A failure while setting up channels is logged and swallowed, so start-up still goes on
        // to schedule the feeds update.
        try {
            NotificationChannels.setup(this);
        } catch (Exception e) {
            Logger.error(e, "Failed to modify notification channels");
        }
    }
}

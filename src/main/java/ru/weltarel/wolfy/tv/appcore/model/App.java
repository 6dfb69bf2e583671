package ru.weltarel.wolfy.tv.appcore.model;

import android.app.Application;

/**
 * Base application: keeps the running instance for the code that has no context at hand.
 */
public class App extends Application {
    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        setupLogging();
    }

    /**
     * Start-up hook of a build that sets up its logging, run once the application is created.
     */
    public void setupLogging() {
    }
}

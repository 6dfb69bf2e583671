package ru.weltarel.wolfy.tv.androidstb.util.events;

/**
 * event to exit the application
 */
public final class ExitAppRequestEvent {
    /**
     * Carries no data; only its type matters to subscribers.
     */
    public ExitAppRequestEvent() {
    }
}

/*
 * Immutable event object carrying an aspect-ratio id string.
 */
package ru.weltarel.wolfy.tv.androidstb.util.events;

import kotlin.jvm.internal.Intrinsics;

/**
 * event to set aspect ratio
 */
final public class SetVideoAspectEvent {
    /**
     * type of aspect ratio
     */
    private final String videoViewAspectId;

    public SetVideoAspectEvent(String videoViewAspectId) {
        // Null is rejected here with an exception, so getVideoViewAspectId never returns null.
        Intrinsics.checkNotNullParameter(videoViewAspectId, "videoViewAspectId");
        this.videoViewAspectId = videoViewAspectId;
    }

    public String getVideoViewAspectId() {
        return videoViewAspectId;
    }
}

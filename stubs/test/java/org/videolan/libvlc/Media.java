/*
 * Plain stand-in for LibVLC (its native code cannot load on this machine), put ahead of the real
 * library on the test classpath only: just the members VlcVideoPlayer calls. It keeps what it is
 * given.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    public final Uri uri;
    public final List<String> options = new ArrayList<>();
    public Boolean hwDecoderEnabled;

    public Media(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        // force is ignored here, unlike in LibVLC.
        hwDecoderEnabled = enabled;
    }

    public void addOption(String option) {
        options.add(option);
    }

    public void release() {
    }
}

/*
 * Plain stand-in for LibVLC (its native code cannot load on this machine), put ahead of the real
 * library on the test classpath only: just the members VlcVideoPlayer calls.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    public final List<String> options;

    public LibVLC(Context context, List<String> options) {
        // Keeps the options but loads no native engine.
        this.options = new ArrayList<>(options);
    }

    public void release() {
    }
}

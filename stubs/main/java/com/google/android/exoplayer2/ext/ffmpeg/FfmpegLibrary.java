/*
 * Stand-in for ExoPlayer's FFmpeg extension, of which no build for ExoPlayer 2.14 is served: only
 * isAvailable(), which, as the extension does, tries to load the extension's native library.
 */
package com.google.android.exoplayer2.ext.ffmpeg;

import com.google.android.exoplayer2.util.LibraryLoader;

public final class FfmpegLibrary {
    private static final LibraryLoader LOADER = new LibraryLoader("ffmpegJNI");

    private FfmpegLibrary() {
    }

    /** Whether the native FFmpeg decoders can be loaded. */
    public static boolean isAvailable() {
        return LOADER.isAvailable();
    }
}

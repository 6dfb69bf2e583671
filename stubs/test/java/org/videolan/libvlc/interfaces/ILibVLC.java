/*
 * Plain stand-in for LibVLC (its native code cannot load on this machine), put ahead of the real
 * library on the test classpath only: just the members VlcVideoPlayer calls.
 */
package org.videolan.libvlc.interfaces;

/**
 * Empty here, unlike LibVLC's ILibVLC, which declares members.
 */
public interface ILibVLC {
}

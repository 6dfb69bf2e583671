package ru.weltarel.wolfy.tv.androidstb;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * The Robolectric device's SurfaceView with a surface, as a device's has (Robolectric's holder gives
 * none and never reports one): it is created once the attached view is laid out. Set for every test
 * in robolectric.properties.
 */
@Implements(SurfaceView.class)
public class DeviceSurfaceShadow extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        // One surface per view, returned by every getSurface call.
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        // Posted so the callbacks run after layout. Run at attach time, the width and height could
        // still be 0.
        realView.post(() -> {
            // Iterates over a copy, so a callback that adds or removes callbacks can't break the
            // loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.OPAQUE, realView.getWidth(), realView.getHeight());
            }
        });
    }
}

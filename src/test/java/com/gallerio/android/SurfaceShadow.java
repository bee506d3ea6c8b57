package com.gallerio.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPixelCopy;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's SurfaceView has no surface: its holder gives no canvas and PixelCopy only draws the view. On Android a
 * producer draws into the surface (the glasses' camera preview draws into MySurfaceView's) and the screen shows it in the
 * view's place, and PixelCopy copies it. This shadow gives a SurfaceView a surface of the view's size while the view is
 * shown and laid out, and PixelCopyShadow copies the last frame posted to it.
 */
@Implements(SurfaceView.class)
public class SurfaceShadow extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private Bitmap shown;
    private Bitmap back;

    private final Surface surface = new Surface() {
        @Override
        public boolean isValid() {
            return frame() != null;
        }
    };

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public Canvas lockCanvas() {
            Rect frame = frame();
            if (frame == null) return null;
            if (back == null || back.getWidth() != frame.width() || back.getHeight() != frame.height()) {
                back = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
            }
            return new Canvas(back);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            synchronized (SurfaceShadow.this) {
                Bitmap posted = back;
                back = shown;
                shown = posted;
            }
        }

        @Override
        public Rect getSurfaceFrame() {
            Rect frame = frame();
            return frame != null ? frame : new Rect();
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    private Rect frame() {
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 ? new Rect(0, 0, view.getWidth(), view.getHeight()) : null;
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** PixelCopy of a SurfaceView copies its surface's last posted frame, scaled to the bitmap, as Android does. */
    @Implements(PixelCopy.class)
    public static class PixelCopyShadow extends ShadowPixelCopy {
        @Implementation
        protected static void request(SurfaceView source, Bitmap dest, PixelCopy.OnPixelCopyFinishedListener listener, Handler listenerThread) {
            SurfaceShadow surface = Shadow.extract(source);
            int result;
            synchronized (surface) {
                if (surface.shown == null) {
                    result = PixelCopy.ERROR_SOURCE_NO_DATA;
                } else {
                    new Canvas(dest).drawBitmap(surface.shown, null, new Rect(0, 0, dest.getWidth(), dest.getHeight()), null);
                    result = PixelCopy.SUCCESS;
                }
            }
            listenerThread.post(() -> listener.onPixelCopyFinished(result));
        }
    }
}

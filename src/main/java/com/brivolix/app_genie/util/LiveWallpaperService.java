/*
 * Runs a live wallpaper that draws a fixed background bitmap and slides a second bitmap from left
 * to right across it, one pixel per frame. The engine drives itself through a Handler: draw()
 * paints one frame and reposts drawRunner about 10 ms later while the wallpaper is visible.
 * Visibility changes and surface destruction start or cancel that loop.
 */
package com.brivolix.app_genie.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.brivolix.launcher.R;

public class LiveWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return (new MyWallpaperEngine());
    }


    final class MyWallpaperEngine extends Engine {
        private final Handler handler = new Handler();
        /**
         * Both bitmaps are decoded once, when the engine is constructed.
         */
        public Bitmap image1 = BitmapFactory.decodeResource(LiveWallpaperService.this.getResources(), R.drawable.santa_100);
        public Bitmap backgroundImage = BitmapFactory.decodeResource(LiveWallpaperService.this.getResources(),R.drawable.snowman3_cropped);

        /**
         * x starts left of the canvas and moves right; y stays at 200.
         */
        private int x = -250;
        private int y = 200;

        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };

        private boolean visible = true;

        MyWallpaperEngine() {
        }


        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Posting when the wallpaper becomes visible restarts the frame loop, and removing the
            // callback when it is hidden stops it, since draw() reposts only while visible is
            // true.
            this.visible = visible;
            if (visible) {
                handler.post(drawRunner);
            } else {
                handler.removeCallbacks(drawRunner);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);

            this.visible = false;
            handler.removeCallbacks(drawRunner);
        }



        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xStep, float yStep, int xPixels, int yPixels) {
            // Each offset change also draws a frame, which advances x by one just as a timed frame
            // does.
            draw();
        }



        void draw() {
            SurfaceHolder holder = getSurfaceHolder();

            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c != null) {
                    c.drawColor(Color.BLACK);
                    c.drawBitmap(backgroundImage, 0f, 0f, null);
                    c.drawBitmap(image1, x, y, null);
                    int canvasWidth = c.getWidth();
                    // Once x passes the canvas width plus 50, it resets to -250. For example, on a
                    // 1080-wide canvas the reset happens when x reaches 1131, and the next frame
                    // draws at -249.
                    if (x > canvasWidth + 50) {
                        x = -250;
                    }
                    x++;
                }
            } finally {
                // The canvas is released in finally, so a failing draw call still unlocks and
                // posts the surface.
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }

            // Removing first keeps at most one drawRunner pending, even when draw() was called
            // from onOffsetsChanged while a timed frame was already queued.
            handler.removeCallbacks(drawRunner);
            if (visible) {
                handler.postDelayed(drawRunner, 10);
            }
        }
    }
}

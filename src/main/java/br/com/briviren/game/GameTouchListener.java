/*
 * Turns touches on a GL surface into game-resolution coordinates and forwards them to native code
 * as typed events. Type 1 is sent on down, 2 on up, 12 on a move beyond 10 units, and 3 when a
 * finger stays down for the system long-press timeout. Touch handling runs on the UI thread, while
 * each native call is queued onto the GL thread with its coordinates captured in final locals.
 * pressX and pressY hold the last down or up point and serve both as the long-press position and
 * as the reference for move distance.
 */
package br.com.briviren.game;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class GameTouchListener implements View.OnTouchListener {
    /**
     * new Handler() binds to the constructing thread's Looper, so the listener must be built on a
     * thread that has one. The long-press timer runs there.
     */
    public final Handler handler = new Handler();

    public float pressX = 0;
    public float pressY = 0;

    public final GLSurfaceView glView;

    public GameTouchListener(GLSurfaceView view) {
        this.glView = view;
    }

    public final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            // These values are read when the timer fires. Moves never update pressX or pressY, so
            // they still hold the down position.
            final float x = pressX, y = pressY;
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    sendTouch(GameTouchListener.this, 3, x, y);
                }
            });
        }
    };

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        try {
            MotionEvent copyEvent = MotionEvent.obtain(event);
            int action = copyEvent.getActionMasked();

            // Touch coordinates are scaled from view size to the game's resolution.
            if (action == MotionEvent.ACTION_UP) {
                // Cancelling the timer first stops a released tap from also firing a long press.
                handler.removeCallbacks(longPressRunnable);
                // For example, with WindowWidthFixed 1280, a view width of 640 and a touch at x
                // 320, this gives 640.
                pressX = BriviRenApplication.WindowWidthFixed * copyEvent.getX() / glView.getWidth();
                pressY = BriviRenApplication.WindowHeightFixed * copyEvent.getY() / glView.getHeight();
                final float x = pressX, y = pressY;
                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        sendTouch(GameTouchListener.this, 2, x, y);
                    }
                });
            } else if (action == MotionEvent.ACTION_DOWN) {
                handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                pressX = BriviRenApplication.WindowWidthFixed * copyEvent.getX() / glView.getWidth();
                pressY = BriviRenApplication.WindowHeightFixed * copyEvent.getY() / glView.getHeight();
                final float x = pressX, y = pressY;

                glView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        sendTouch(GameTouchListener.this, 1, x, y);
                    }
                });
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Only the first pointer is tracked; any extra fingers are ignored.
                final float eventX = BriviRenApplication.WindowWidthFixed * copyEvent.getX(0) / glView.getWidth();
                final float eventY = BriviRenApplication.WindowHeightFixed * copyEvent.getY(0) / glView.getHeight();

                // Moving further than the threshold cancels the pending long press.
                if (Math.abs(eventX - pressX) > 10 || Math.abs(eventY - pressY) > 10) {
                    handler.removeCallbacks(longPressRunnable);
                    glView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            sendTouch(GameTouchListener.this, 12, eventX, eventY);
                        }
                    });
                }
            }

            copyEvent.recycle();
        } catch (Exception e) {
            Log.d("GameTouchListener", e.toString());
        }

        // Returning true consumes every event, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }

    public static void sendTouch(GameTouchListener touchListener, int type, float x, float y) {
        touchListener.on_touch_press(type, x, y, 0, 0);
    }

    /**
     * The native side receives the second coordinate pair as zeros on every call from this class.
     */
    private native void on_touch_press(int type, float x, float y, float x2, float y2);
}

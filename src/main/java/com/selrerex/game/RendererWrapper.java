/*
 * Forwards each GLSurfaceView renderer callback to a matching native method, passing the OpenGL
 * version and window density read from static fields. Each frame's native result decides whether
 * the activity runs game callbacks and whether another frame is requested. The supplied context
 * must be a MainActivity, because it is cast to one on every frame.
 */
package com.selrerex.game;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RendererWrapper implements GLSurfaceView.Renderer {
    private final Context context;
    private long draw_frame_count = 0;

    public RendererWrapper(Context context) {

        this.context = context;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        on_surface_created(MainActivity.useOpenGLVersion);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        on_surface_changed(width, height, BriviRenApplication.WindowDensity);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        draw_frame_count++;
        long draw_result = on_draw_frame();
        // A positive result is handed to the activity's callbacks, while results 2 and 3 skip the
        // render request, so drawing pauses until something else requests a frame.
        if (draw_result > 0) {
            ((MainActivity) context).executeGameCallbacks(draw_result);
        }
        if (draw_result != 2 && draw_result != 3) {
            ((MainActivity) context).glSurfaceView.requestRender();
        }
        // The counter runs from 1, so the toolbar is hidden on frames 22, 44 and so on, and the
        // reset keeps the value small.
        if (draw_frame_count % 22 == 0) {
            //准备重新隐藏底边栏
            ((MainActivity) context).hideToolbar();
            draw_frame_count = 0;
        }
    }

    public void onChangeWindowFocus(boolean hasFocus) {
        on_change_window_focus(hasFocus);
    }

    private native void on_surface_created(int opengl_version);

    private native void on_surface_changed(int w, int h, float WindowDensity);

    private native long on_draw_frame();

    private native void on_change_window_focus(boolean focus);
}

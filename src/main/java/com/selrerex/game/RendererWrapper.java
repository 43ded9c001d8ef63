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
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        on_surface_created(MainActivity.useOpenGLVersion);
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int i, int i1) {
        on_surface_changed(i, i1, BriviRenApplication.WindowDensity);
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        draw_frame_count++;
        long error_code = on_draw_frame();
        if (error_code > 0) {
            ((MainActivity) context).executeGameCallbacks(error_code);
        }
        if (error_code != 2 && error_code != 3) {
            ((MainActivity) context).glSurfaceView.requestRender();
        }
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

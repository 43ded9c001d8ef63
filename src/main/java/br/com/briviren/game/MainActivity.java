/*
 * Sets up the game's single screen: a full-screen OpenGL surface drawn by native code, a hidden
 * web view for in-game pages, and an hCaptcha client whose results go back to native code.
 * onCreate registers the activity with BriviRenApplication and then picks the GL ES version. It
 * builds the surface at the low resolution and hands drawing to RendererWrapper. That renderer
 * later calls applyResolution, the hCaptcha client and the web view from the UI thread. Lifecycle
 * callbacks pause and resume the surface only once glReady is set, and keep re-hiding the system
 * bars.
 */
package br.com.briviren.game;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selrerex.game.helper.AndroidOS;

import com.hcaptcha.sdk.HCaptcha;
import com.hcaptcha.sdk.HCaptchaException;
import com.hcaptcha.sdk.HCaptchaTokenResponse;
import com.hcaptcha.sdk.tasks.OnFailureListener;
import com.hcaptcha.sdk.tasks.OnOpenListener;
import com.hcaptcha.sdk.tasks.OnSuccessListener;

@SuppressWarnings("JniMissingFunction")
public class MainActivity extends AppCompatActivity
{
    /**
     * Implemented in native code; RendererWrapper reads the site key from it when native drawing
     * asks for a captcha.
     */
    public static native String GetHCaptchaSiteKeyMobile();

    // GL
    public GLSurfaceView glSurfaceView;
    /**
     * Set only after the surface and renderer are fully configured; while false, glSurfaceView is
     * null and onPause/onResume/onWindowFocusChanged skip it.
     */
    public boolean glReady;
    /**
     * Static so RendererWrapper.onSurfaceCreated can read it; onCreate sets it to 2 or 3 before
     * the renderer thread starts.
     */
    public static int glVersion;
    public RendererWrapper renderer;
    private PowerManager.WakeLock wakeLock;

    /**
     * RendererWrapper calls setup and verify on this same instance, so the listeners added in
     * onCreate receive its results.
     */
    public final HCaptcha hCaptchaClient = HCaptcha.getClient(this);

    /**
     * Read by RendererWrapper to prefill the keyboard dialog.
     */
    public native String GetCurrentInputBoxText();
    /**
     * Receives the typed text plus its length in bytes of the default encoding, not in characters.
     */
    public native void KeyboardResultUnicode(String text, int length);
    public native void HCaptchaResultToken(String token, int length);

    /**
     * Copies the chosen size pair into renderWidth/renderHeight and fixes the surface buffer to
     * it, which can differ from the view's on-screen size. Needs glSurfaceView to exist; it is
     * called with false during onCreate and with either value when native code requests a
     * resolution change.
     */
    public final void applyResolution(boolean high_res)
    {
        if (high_res)
        {
            BriviRenApplication.renderWidth = BriviRenApplication.WindowMaximumWidth;
            BriviRenApplication.renderHeight = BriviRenApplication.WindowMaximumHeight;
        }

        else
        {
            BriviRenApplication.renderWidth = BriviRenApplication.WindowMinimumWidth;
            BriviRenApplication.renderHeight = BriviRenApplication.WindowMinimumHeight;
        }

        // Resolution
        glSurfaceView.getHolder().setFixedSize((int) BriviRenApplication.renderWidth, (int) BriviRenApplication.renderHeight);
    }

    /**
     * Loading a blank page drops the previous content. onPageFinished then marks the web view
     * visible again, but it stays hidden because its container is set invisible here.
     */
    @SuppressWarnings("unused")
    public void onClickContentWebViewCloseBtn(View view)
    {
        ((WebView)findViewById(R.id.main_content_webview)).loadUrl("about:blank");

        findViewById(R.id.main_content).setVisibility(View.INVISIBLE);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled", "InvalidWakeLockTag"})
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTheme(R.style.AppTheme_MainActivity);
        setContentView(R.layout.activity_main);

        final ViewGroup root = findViewById(R.id.root);

        // Current activity
        BriviRenApplication.activity = this;

        // AssetManager
        PlatformFileUtils.init_asset_manager(getAssets());
        // Must come after BriviRenApplication.activity is assigned, because this line reads the
        // path through that field.
        PlatformFileUtils.set_external_storage_path(BriviRenApplication.activity.getExternalFilesDir(null).getPath());

        // Acquire WakeLock
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running while held; it is acquired here with no
        // timeout, released in onPause and taken again in onResume.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sampleworld:wakelock");
        wakeLock.acquire();

        // Fullscreen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Whenever the system bars reappear, this puts back the same immersive flags that onResume
        // and the renderer also apply.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
        {
            @Override
            public void onSystemUiVisibilityChange(int visibility)
            {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });

        final WebView webView = findViewById(R.id.main_content_webview);

        webView.getSettings().setJavaScriptEnabled(true);

        // Every non-null URL is loaded inside this same view and reported as handled, so links
        // never leave the app.
        webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // Show webview after finished load page.
                view.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (url != null)
                {
                    view.loadUrl(url);
                    return true;
                }
                return false;
            }
        });

        // The token and its character count are passed to native code.
        hCaptchaClient.addOnSuccessListener(new OnSuccessListener<HCaptchaTokenResponse>()
        {
            @Override
            public void onSuccess(HCaptchaTokenResponse response)
            {
                // HCaptcha Resulted
                String token = response.getTokenResult();

                HCaptchaResultToken(token, token.length());
            }
        });

        hCaptchaClient.addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(HCaptchaException e)
            {
                // HCaptcha Result is failure
                String token = "FAIL";

                HCaptchaResultToken(token, token.length());
            }
        });

        hCaptchaClient.addOnOpenListener(new OnOpenListener()
        {
            @Override
            public void onOpen()
            {
                // HCaptcha is opening.
            }
        });

        // OpenGL Configure
        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();

        // reqGlEsVersion keeps the major version in its upper 16 bits. A device reporting 0x30002
        // (ES 3.2) gets major 2 and glVersion 3. One reporting 0x10001 is rejected unless it is an
        // emulator, and on an emulator glVersion is 2.
        final int opengl_version_major = configurationInfo.reqGlEsVersion >= 0x20000 || AndroidOS.isEmulator(this) ? 0x2 : 0;
        final int opengl_version_remaining = configurationInfo.reqGlEsVersion >= 0x30000 ? 0x3 : 0x2;

        boolean supportsEs2 = opengl_version_major == 0x2;

        glVersion = opengl_version_remaining;

        if (supportsEs2)
        {
            // Allocate GL Resources.
            glSurfaceView = new GLSurfaceView(this);

            // Runs before the renderer exists, so the first surface size is always the
            // low-resolution pair.
            applyResolution(false);

            renderer = new RendererWrapper(this);

            glSurfaceView.setEGLContextClientVersion(glVersion);
            // Asks to keep the GL context across pauses so native GL resources need not be rebuilt
            // on resume.
            glSurfaceView.setPreserveEGLContextOnPause(true);
            // RGBA 8 bits each, 16-bit depth, 8-bit stencil.
            glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);
            glSurfaceView.setRenderer(renderer);
            // In this mode a frame is drawn only on request; RendererWrapper asks for the next
            // frame at the end of each one.
            glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            glReady = true;

            root.addView(glSurfaceView);

            glSurfaceView.setOnTouchListener(new GameTouchListener(glSurfaceView));
        }

        else
        {
            // OpenGLES version not qualified.
            Toast.makeText(this, "O Sampleworld não conseguiu encontrar o OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * super is not called, so the back button never closes the activity.
     */
    @Override
    public final void onBackPressed()
    {
        // The back button is ignored.
    }

    @Override
    public final void onPause()
    {
        super.onPause();

        wakeLock.release();

        if (glReady)
            this.glSurfaceView.onPause();
    }

    @Override
    public final void onRestart()
    {
        super.onRestart();
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        if (!wakeLock.isHeld())
            wakeLock.acquire();

        if (glReady)
            this.glSurfaceView.onResume();
    }

    @Override
    public final void onWindowFocusChanged(final boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        if (!glReady)
            return;

        // queueEvent runs the focus change on the GL thread, the same thread as the native drawing
        // calls.
        this.glSurfaceView.queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                renderer.setWindowFocus(hasFocus);
            }
        });
    }
}

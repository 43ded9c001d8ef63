/*
 * Forwards GL surface creation, resizing and per-frame drawing to native code and acts on each
 * frame's 64-bit result on the UI thread. The low 32 bits choose an action, such as a keyboard
 * dialog, process exit, a news, wiki or coupon page, a resolution change or an hCaptcha check. The
 * high 32 bits carry that action's data. Because the surface renders only on request, onDrawFrame
 * requests the next frame itself unless the result is exactly 2 or 3. It also re-applies immersive
 * mode every 22 frames. The context must be the MainActivity, since it is cast to that type.
 */
package br.com.briviren.game;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.opengl.GLSurfaceView;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.hcaptcha.sdk.HCaptchaConfig;
import com.hcaptcha.sdk.HCaptchaSize;
import com.hcaptcha.sdk.HCaptchaTheme;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RendererWrapper implements GLSurfaceView.Renderer
{
    public final Context context;

    /**
     * Touched only on the GL thread; reset to 0 when it reaches 22, so it stays in 0..21.
     */
    public long frameCount = 0;

    public RendererWrapper(Context context)
    {
        this.context = context;
    }

    /**
     * MainActivity calls this through queueEvent, so the native focus callback runs on the GL
     * thread.
     */
    public final void setWindowFocus(boolean hasFocus)
    {
        this.on_change_window_focus(hasFocus);
    }

    private native void on_surface_created(int opengl_version);

    private native void on_surface_changed(int width, int height, float dynamic_resolution);

    private native long on_draw_frame();

    private native void on_change_window_focus(boolean has_focus);

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // glVersion is set in MainActivity.onCreate before setRenderer starts the GL thread, so it
        // is already 2 or 3 here.
        this.on_surface_created(MainActivity.glVersion);
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // After applyResolution, width and height are the fixed buffer size rather than the screen
        // size.
        this.on_surface_changed(width, height, BriviRenApplication.WindowDensity);
    }

    @Override
    public final void onDrawFrame(GL10 gl)
    {
        // Draw Frame
        frameCount++;

        final long drawResult = this.on_draw_frame();

        // Zero means nothing to do. A negative value, with the top bit set, is also skipped.
        if (drawResult > 0)
        {
            final MainActivity activity = (MainActivity) this.context;

            // Views and dialogs must be touched on the UI thread. The GL thread does not wait for
            // this, which is why drawResult is captured as a final value.
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // For example, 0x0000000100000005 gives completionType 5 and extraDataType 1.
                    int completionType = (int) (drawResult);
                    int extraDataType = (int) (drawResult >> 32);

                    // Type 1 opens a text-entry dialog, prefilled with the native input box's
                    // current text.
                    if (completionType == 0x01)
                    {
                        final Context dialogContext = BriviRenApplication.activity;
                        String currentText = activity.GetCurrentInputBoxText();

                        final KeyboardInputDialog.Callback callback = new KeyboardInputDialog.Callback()
                        {
                            @Override
                            public void onTextEntered(String inputText)
                            {
                                // The byte count uses the default charset, UTF-8 on Android, so
                                // "ação" passes 6 rather than 4.
                                activity.KeyboardResultUnicode(inputText, inputText.getBytes().length);
                            }
                        };

                        // One byte each: max length, numeric, password, select all
                        int maxLength = extraDataType & 0xff;
                        // For example, extraDataType 0x00010110 gives maxLength 16, numeric true,
                        // password true and selectAll false. Only a byte of exactly 1 counts as
                        // true.
                        boolean numeric = (byte) (extraDataType >> 8) == 1;
                        boolean password = (byte) (extraDataType >> 16) == 1;
                        boolean selectAll = (byte) (extraDataType >> 24) == 1;

                        View dialogView = LayoutInflater.from(dialogContext).inflate(R.layout.keyboard_input_dialog, null);
                        final EditText inputField = dialogView.findViewById(R.id.input);

                        if (currentText != null)
                            inputField.setText(currentText);

                        if (numeric)
                        {
                            if (password)
                                inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

                            else
                                inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        }

                        else
                        {
                            if (password)
                                inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                            else
                                inputField.setInputType(InputType.TYPE_CLASS_TEXT);
                        }

                        // Either the whole prefilled text is selected so typing replaces it, or
                        // the cursor goes to its end.
                        if (selectAll)
                            inputField.selectAll();

                        else
                            inputField.setSelection(inputField.getText().length());

                        // The cap is in characters and ranges 0..255; a maxLength of 0 blocks any
                        // typing.
                        inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

                        inputField.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                inputField.requestFocus();
                            }
                        });

                        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext, R.style.AppTheme_KeyboardInputDialog);
                        builder.setView(dialogView);
                        // The dialog cannot be cancelled, so the editor action below is its only
                        // way to close and to deliver text.
                        builder.setCancelable(false);

                        Dialog dialog = builder.create();

                        // Focus and the soft keyboard are requested only once the dialog is
                        // showing, when the field can actually take input.
                        dialog.setOnShowListener(new DialogInterface.OnShowListener()
                        {
                            @Override
                            public void onShow(final DialogInterface dialogInterface)
                            {
                                inputField.requestFocus();

                                InputMethodManager inputMethodManager = (InputMethodManager) dialogContext.getSystemService(Context.INPUT_METHOD_SERVICE);

                                if (inputMethodManager != null)
                                    inputMethodManager.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);

                                // Confirming in the keyboard hands the text back and closes the dialog
                                inputField.setOnEditorActionListener(new TextView.OnEditorActionListener()
                                {
                                    @Override
                                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                                    {
                                        // Any editor action, whatever its actionId, submits the
                                        // current text.
                                        callback.onTextEntered(inputField.getText().toString());
                                        dialogInterface.dismiss();
                                        return true;
                                    }
                                });
                            }
                        });

                        // The dialog is pinned to the top, the keyboard is forced visible and
                        // dimming is removed, so the game stays visible around it.
                        Window window = dialog.getWindow();

                        if (window != null)
                        {
                            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                            WindowManager.LayoutParams attributes = window.getAttributes();
                            attributes.gravity = Gravity.TOP;
                            attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

                            window.setAttributes(attributes);
                        }

                        dialog.show();
                    }

                    else if (completionType == 0x02)
                    {
                        // Type 2 kills this process at once, and no lifecycle callbacks run. A
                        // result of exactly 2 also requests no further frame below.
                        android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
                    }

                    else if (completionType == 0x03)
                    {
                        // Nothing to do.
                    }

                    else if (completionType == 0x04)
                    {
                        // Only "br" and "vn" are remapped, to "pt" and "vi"; other codes go into
                        // the URL as they are. For example, "br" loads <base>/game-news/pt.
                        String displayLanguage = BriviRenApplication.SettingWrapperGetValue("display_language");

                        switch (displayLanguage)
                        {
                            case "br":
                                displayLanguage = "pt";
                                break;
                            case "vn":
                                displayLanguage = "vi";
                                break;
                        }

                        String baseUrl = BriviRenApplication.GetWebviewBaseUrl();

                        ((WebView)activity.findViewById(R.id.main_content_webview)).loadUrl(baseUrl + "/game-news/" + displayLanguage);

                        // Showing the container and raising it puts it above the GL surface. The
                        // web view itself becomes visible in onPageFinished.
                        ViewGroup contentView = activity.findViewById(R.id.main_content);

                        contentView.setVisibility(View.VISIBLE);
                        contentView.bringToFront();
                    }

                    else if (completionType == 0x05)
                    {
                        String wiki_url;

                        // Extra data of 1 selects the first address; any other value selects the
                        // second.
                        if (extraDataType == 0x01)
                            wiki_url = "https://wiki-ex.sampleworld.example/";

                        else
                            wiki_url = "https://wiki-blue.sampleworld.example/";

                        ((WebView)activity.findViewById(R.id.main_content_webview)).loadUrl(wiki_url);

                        ViewGroup contentView = activity.findViewById(R.id.main_content);

                        contentView.setVisibility(View.VISIBLE);
                        contentView.bringToFront();
                    }


                    else if (completionType == 0x06)
                    {
                        // 0 selects low resolution and 1 selects high; other values are ignored.
                        if (extraDataType == 0x00)
                            activity.applyResolution(false);

                        else if (extraDataType == 0x01)
                            activity.applyResolution(true);
                    }

                    else if (completionType == 0x07)
                    {
                        // HCaptcha
                        String hcaptchaKey = MainActivity.GetHCaptchaSiteKeyMobile();

                        // The result comes back through the listeners registered in
                        // MainActivity.onCreate, which call HCaptchaResultToken.
                        HCaptchaConfig config = HCaptchaConfig.builder()
                                .siteKey(hcaptchaKey)
                                .size(HCaptchaSize.COMPACT)
                                .theme(HCaptchaTheme.DARK)
                                .build();

                        activity.hCaptchaClient.setup(config).verifyWithHCaptcha();
                    }

                    else if (completionType == 0x08)
                    {
                        // Same language remapping as type 4. The stored username and a signature
                        // that GetHMac computes from it are added as query parameters.
                        String displayLanguage = BriviRenApplication.SettingWrapperGetValue("display_language");

                        switch (displayLanguage)
                        {
                            case "br":
                                displayLanguage = "pt";
                                break;
                            case "vn":
                                displayLanguage = "vi";
                                break;
                        }

                        String baseUrl = BriviRenApplication.GetWebviewBaseUrl();
                        String authenticatedUsername = BriviRenApplication.SettingWrapperGetValue("authentication_username");
                        String authenticatedSignature = BriviRenApplication.GetHMac(authenticatedUsername);

                        ((WebView)activity.findViewById(R.id.main_content_webview)).loadUrl(baseUrl + "/coupon-redeem/" + displayLanguage + "?username=" + authenticatedUsername + "&sign=" + authenticatedSignature);

                        ViewGroup contentView = activity.findViewById(R.id.main_content);

                        contentView.setVisibility(View.VISIBLE);
                        contentView.bringToFront();
                    }

                    else
                    {
                        // Any other action number is shown in a short toast and otherwise ignored.
                        Toast.makeText(BriviRenApplication.activity, "Java Callback Unknown: " + completionType, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        // Asking for the next frame here keeps the loop running. A result of exactly 2 or 3 stops
        // it, but 3 with non-zero extra data does not.
        if (drawResult != 0x2 && drawResult != 0x3)
        {
            ((MainActivity)this.context).glSurfaceView.requestRender();
        }

        // Every 22nd frame re-applies the immersive flags in case the system bars came back.
        if (frameCount % 22 == 0)
        {
            final MainActivity activity = (MainActivity) this.context;

            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            });

            frameCount = 0;
        }
    }
}

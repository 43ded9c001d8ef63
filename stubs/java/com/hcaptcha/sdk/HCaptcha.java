/*
 * Stand-in for the hCaptcha SDK, which is not served: the members MainActivity calls.
 * verifyWithHCaptcha shows a plain pass/cancel dialog; pass ends in the success listeners
 * with a fresh token, cancel in the failure listeners.
 */
package com.hcaptcha.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.hcaptcha.sdk.tasks.OnFailureListener;
import com.hcaptcha.sdk.tasks.OnOpenListener;
import com.hcaptcha.sdk.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Pass hands the success listeners a random UUID made on the device, unlike the SDK, whose token
 * is issued by the hCaptcha service after a solved challenge, so a server that checks tokens with
 * hCaptcha cannot verify this one.
 */
public class HCaptcha {
    private final Activity activity;
    private final List<OnSuccessListener<HCaptchaTokenResponse>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final List<OnOpenListener> openListeners = new ArrayList<>();
    private HCaptchaConfig config;

    private HCaptcha(Activity activity) {
        this.activity = activity;
    }

    public static HCaptcha getClient(Activity activity) {
        return new HCaptcha(activity);
    }

    public HCaptcha addOnSuccessListener(OnSuccessListener<HCaptchaTokenResponse> listener) {
        successListeners.add(listener);
        return this;
    }

    public HCaptcha addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }

    public HCaptcha addOnOpenListener(OnOpenListener listener) {
        openListeners.add(listener);
        return this;
    }

    public HCaptcha setup(HCaptchaConfig config) {
        this.config = config;
        return this;
    }

    public HCaptcha verifyWithHCaptcha() {
        for (OnOpenListener listener : openListeners) {
            listener.onOpen();
        }
        // Only the site key is read here; size and theme from the config are ignored, unlike the
        // SDK, which applies them to the challenge it shows.
        new AlertDialog.Builder(activity)
                .setTitle("hCaptcha (" + config.siteKey + ")")
                .setCancelable(false)
                .setPositiveButton("Pass", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HCaptchaTokenResponse response = new HCaptchaTokenResponse(UUID.randomUUID().toString());
                        for (OnSuccessListener<HCaptchaTokenResponse> listener : successListeners) {
                            listener.onSuccess(response);
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HCaptchaException exception = new HCaptchaException("challenge closed");
                        for (OnFailureListener listener : failureListeners) {
                            listener.onFailure(exception);
                        }
                    }
                })
                .show();
        return this;
    }
}

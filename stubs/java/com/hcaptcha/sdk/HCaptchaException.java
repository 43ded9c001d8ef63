// Stand-in for the hCaptcha SDK, which is not served (see HCaptcha).
package com.hcaptcha.sdk;

public class HCaptchaException extends Exception {
    public HCaptchaException(String message) {
        super(message);
    }
}

// Stand-in for the hCaptcha SDK, which is not served (see HCaptcha).
package com.hcaptcha.sdk;

public enum HCaptchaSize {
    NORMAL, COMPACT, INVISIBLE
}

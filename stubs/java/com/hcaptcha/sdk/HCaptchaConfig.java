// Stand-in for the hCaptcha SDK, which is not served (see HCaptcha).
package com.hcaptcha.sdk;

public class HCaptchaConfig {
    public String siteKey;
    public HCaptchaSize size;
    public HCaptchaTheme theme;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final HCaptchaConfig config = new HCaptchaConfig();

        public Builder siteKey(String siteKey) {
            config.siteKey = siteKey;
            return this;
        }

        public Builder size(HCaptchaSize size) {
            config.size = size;
            return this;
        }

        public Builder theme(HCaptchaTheme theme) {
            config.theme = theme;
            return this;
        }

        /**
         * Size and theme left unset stay null in this stub, while the real SDK builder fills in
         * defaults.
         */
        public HCaptchaConfig build() {
            return config;
        }
    }
}

// Stand-in for the StartApp ad SDK's splash settings: holds the theme it is given and shows no ad.
package com.startapp.sdk.ads.splash;

public class SplashConfig {
    public enum Theme { GLOOMY }

    private Theme theme;

    public static SplashConfig getDefaultSplashConfig() {
        return new SplashConfig();
    }

    public SplashConfig setTheme(Theme theme) {
        this.theme = theme;
        return this;
    }
}

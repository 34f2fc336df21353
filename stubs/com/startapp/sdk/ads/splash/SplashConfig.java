// Stand-in for the StartApp ad SDK's splash settings: the app picks a theme for an ad that never shows.
package com.startapp.sdk.ads.splash;

public class SplashConfig {
    public enum Theme { GLOOMY }

    public static SplashConfig getDefaultSplashConfig() {
        return new SplashConfig();
    }

    /**
     * The theme is ignored here; the StartApp SDK keeps it for its splash.
     */
    public SplashConfig setTheme(Theme theme) {
        return this;
    }
}

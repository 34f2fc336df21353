// Stand-in for the StartApp ad SDK: the app calls it where an ad would show; it shows none.
package com.startapp.sdk.adsbase;

import android.app.Activity;
import android.os.Bundle;

import com.startapp.sdk.ads.splash.SplashConfig;

public class StartAppAd {
    /**
     * Empty here; the StartApp SDK shows a splash ad from this call.
     */
    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig config) {
    }

    public static void onBackPressed(Activity activity) {
    }
}

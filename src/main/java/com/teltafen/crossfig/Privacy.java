package com.teltafen.crossfig;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Privacy {

    // Nothing asks for consent, so adverts are allowed
    public static boolean allowAds = true;

    public static void ShowAdvert(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }
}

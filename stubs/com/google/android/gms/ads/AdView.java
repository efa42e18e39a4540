// Stand-in for the Google Mobile Ads SDK's banner view, which is not served here. It shows a
// plain grey box once an advert is asked for, never a real advert, and keeps the last call made
// on it so tests can read it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private String m_state = "new";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        m_state = "loaded";
        setBackgroundColor(Color.LTGRAY);
    }

    public void pause() {
        m_state = "paused";
    }

    public void resume() {
        m_state = "resumed";
    }

    public void destroy() {
        m_state = "destroyed";
    }

    public String getState() {
        return m_state;
    }
}

/*
 * Checks that 249 paid hints, one below 250, do not turn the advert off: checkNoAds returns false
 * and the chooser's advert stays visible.
 */
package com.teltafen.crossfig;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PuzzleHintsTest {

    @Before
    public void setUp() {
        Ui.runTasksInline();
    }

    @Test
    public void advertStaysBelowTwoHundredFiftyPaid() {
        Activity activity = Robolectric.buildActivity(ChooseActivity.class).setup().get();
        PuzzleHints hints = new PuzzleHints();
        hints.addPaid(249);
        assertFalse(hints.checkNoAds(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }
}

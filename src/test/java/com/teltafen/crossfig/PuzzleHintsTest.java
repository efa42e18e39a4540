package com.teltafen.crossfig;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import com.teltafen.crossfig.PuzzleHints.HintAlert;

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
    public void dailyAwardsAndTheAvailableCount() {
        PuzzleHints hints = new PuzzleHints();
        assertEquals(HintAlert.DAILY_1, hints.checkDaily(100, 0));
        assertEquals(5, hints.getDailyHints());
        assertEquals(HintAlert.DAILY_N, hints.checkDaily(102, 100));
        assertNull(hints.checkDaily(102, 102));
        assertEquals(7, hints.getDailyHints());

        hints.setTotals(3, 7, 10);
        hints.useHint();
        hints.addPaid(40);
        assertEquals(50, hints.getPaidHints());
        assertEquals(53, hints.getAvailable());
    }

    @Test
    public void advertGoesAtTwoHundredFiftyPaidAndStaysGone() {
        Activity activity = Robolectric.buildActivity(ChooseActivity.class).setup().get();
        PuzzleHints hints = new PuzzleHints();
        hints.addPaid(249);
        assertFalse(hints.checkNoAds(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        hints.addPaid(1);
        assertTrue(hints.checkNoAds(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());

        Activity next = Robolectric.buildActivity(ChooseActivity.class).setup().get();
        assertTrue(new PuzzleHints().checkNoAds(next));
    }
}

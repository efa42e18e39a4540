package com.teltafen.crossfig;

import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, under Robolectric, and prints the start menu's levels.
 * Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        System.out.println(start.getTitle());
        ListAdapter levels = start.getListAdapter();
        for (int i = 0; i < levels.getCount(); i++)
            System.out.println("  " + levels.getItem(i));
    }
}

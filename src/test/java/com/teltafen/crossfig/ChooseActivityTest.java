/*
 * Checks the level chooser under Robolectric. The start menu must hand on the tapped level, and
 * the chooser must show one button per puzzle of that level, tagged with its number. A solved
 * puzzle must get a tick, the result code from a finished puzzle decides whether the chooser
 * closes, and the advert follows the activity lifecycle.
 */
package com.teltafen.crossfig;

import static com.teltafen.crossfig.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ChooseActivityTest {

    @Before
    public void setUp() {
        runTasksInline();
    }

    /**
     * Starts ChooseActivity as the start menu would, with the level index in the "group" extra,
     * and runs it through setup.
     */
    private static ActivityController<ChooseActivity> choose(int group) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseActivity.class);
        intent.putExtra("group", group);
        return Robolectric.buildActivity(ChooseActivity.class, intent).setup();
    }

    private static ViewGroup buttons(ChooseActivity activity) {
        // The first child of choose_area holds the puzzle buttons.
        return (ViewGroup)((ViewGroup)activity.findViewById(R.id.choose_area)).getChildAt(0);
    }

    @Test
    public void startMenuOpensTheChosenLevel() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ListView list = start.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Easy", list.getAdapter().getItem(0));
        // Row 1 is the second level, so the intent should carry group 1.
        shadowOf(list).performItemClick(1);

        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(ChooseActivity.class.getName(), next.getComponent().getClassName());
        ChooseActivity chooser = Robolectric.buildActivity(ChooseActivity.class, next).setup().get();
        assertEquals("Hard", text(chooser.findViewById(R.id.title)));
        ViewGroup buttons = buttons(chooser);
        assertEquals(3, buttons.getChildCount());
        // The second level begins after the first level's three puzzles, so its buttons are tagged
        // 3, 4 and 5.
        assertEquals(3, buttons.getChildAt(0).getTag());
        assertEquals(5, buttons.getChildAt(2).getTag());
    }

    @Test
    public void outOfRangeGroupFallsBackToTheFirstLevel() {
        // Seven is past the two levels, and the chooser shows level 0 instead of failing.
        ChooseActivity chooser = choose(7).get();
        assertEquals("Easy", text(chooser.findViewById(R.id.title)));
        assertEquals(0, buttons(chooser).getChildAt(0).getTag());
    }

    @Test
    public void solvedPuzzleShowsItsTick() {
        // Solves puzzle 1 of the first level, so only the middle button, c == 1, should show a
        // tick, while every button keeps its icon.
        solve(open(1, "Easy").get(), 1);
        ViewGroup buttons = buttons(choose(0).get());
        assertEquals(3, buttons.getChildCount());
        for (int c = 0; c < 3; c++) {
            View button = buttons.getChildAt(c);
            assertNotNull(((ImageView)button.findViewById(R.id.puzzle_icon)).getDrawable());
            boolean ticked = ((ImageView)button.findViewById(R.id.puzzle_tick)).getDrawable() != null;
            assertEquals(c == 1, ticked);
        }
    }

    @Test
    public void returnToStartMenuClosesTheChooser() {
        ChooseActivity chooser = choose(0).get();
        buttons(chooser).getChildAt(2).performClick();
        ShadowActivity.IntentForResult started = shadowOf(chooser).getNextStartedActivityForResult();
        // The third button of level 0 opens puzzle 2 and expects a result back.
        assertEquals(2, started.intent.getIntExtra("puzzle", -1));

        PuzzleActivity puzzle = Robolectric.buildActivity(PuzzleActivity.class, started.intent).setup().get();
        solve(puzzle, 2);
        assertEquals("Return to\nStart menu", text(inPopup(R.id.return_to_main)));
        assertEquals("Return to\nEasy", text(inPopup(R.id.return_to_level)));
        tap(inPopup(R.id.return_to_level));
        assertTrue(puzzle.isFinishing());
        // Result code 3 means back to the level, which leaves the chooser open. Code 2 further
        // down means back to the start menu, and the chooser answers it by finishing itself.
        assertEquals(3, shadowOf(puzzle).getResultCode());
        shadowOf(chooser).receiveResult(started.intent, shadowOf(puzzle).getResultCode(), null);
        assertFalse(chooser.isFinishing());

        tap(inPopup(R.id.return_to_main));
        assertEquals(2, shadowOf(puzzle).getResultCode());
        shadowOf(chooser).receiveResult(started.intent, shadowOf(puzzle).getResultCode(), null);
        assertTrue(chooser.isFinishing());
    }

    @Test
    public void advertFollowsTheChooser() {
        ActivityController<ChooseActivity> controller = choose(0);
        AdView ad = controller.get().findViewById(R.id.adView);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The advert's state string tracks pause, stop and destroy of the activity that holds it.
        assertEquals("resumed", ad.getState());
        controller.pause();
        assertEquals("paused", ad.getState());
        controller.stop().destroy();
        assertEquals("destroyed", ad.getState());
    }
}

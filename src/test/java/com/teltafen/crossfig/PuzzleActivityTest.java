/*
 * Exercises the puzzle screen on puzzle 0 of the first level. It covers entering and deleting
 * digits through the digit popup, clue colours, the calculator and tables tools, clearing a solved
 * grid, daily hint awards and hint use, help popups and the advert. Each test opens the screen
 * afresh in setUp, and reopen destroys the activity and opens it again so a test can check what
 * was saved across screens. Hint and award records are written and read straight through GameState
 * to set up or inspect the stored state.
 */
package com.teltafen.crossfig;

import static com.teltafen.crossfig.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;

import com.teltafen.crossfig.model.Rule;
import com.teltafen.crossfig.model.Tables;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PuzzleActivityTest {

    private ActivityController<PuzzleActivity> m_controller;
    private PuzzleActivity m_activity;

    @Before
    public void setUp() {
        runTasksInline();
        m_controller = open(0, "Easy");
        m_activity = m_controller.get();
    }

    /**
     * Pausing, stopping and destroying first lets the screen save its state before the new one
     * loads it.
     */
    private void reopen() {
        m_controller.pause().stop().destroy();
        m_controller = open(0, "Easy");
        m_activity = m_controller.get();
    }

    // The digit a cell shows
    private String shown(int n) {
        // The last child of a cell's view holds the shown digit, and an empty cell shows an empty
        // string.
        ViewGroup cell = (ViewGroup)cell(m_activity, n);
        return text(cell.getChildAt(cell.getChildCount() - 1));
    }

    private Rule rule(int index) {
        return (Rule)m_activity.getListAdapter().getItem(index);
    }

    private int ruleColour(int index) {
        ListAdapter adapter = m_activity.getListAdapter();
        // Builds a fresh row view for the clue so its background reflects the rule's current
        // state.
        View row = adapter.getView(index, null, m_activity.getListView());
        return ((ColorDrawable)row.findViewById(R.id.rule_text).getBackground()).getColor();
    }

    @Test
    public void digitIsEnteredThenDeleted() {
        tap(cell(m_activity, 5));
        assertTrue(popup().isShowing());
        tap(inPopup(R.id.digit_7));
        assertFalse(popup().isShowing());
        assertEquals("7", shown(5));

        enter(m_activity, 5, R.id.digit_del);
        assertEquals("", shown(5));
    }

    @Test
    public void tableRuleTurnsRedOnWrongDigitsAndGoodOnRightOnes() {
        // Rule 0 is "1A is a square number"; 1A is cells 0, 1 and 2
        enter(m_activity, 0, R.id.digit_1);
        // Two of the three digits leave the clue unchecked, in state NONE.
        enter(m_activity, 1, R.id.digit_6);
        assertEquals(Rule.State.NONE, rule(0).getState());
        // 168 is not a square, so the clue becomes BAD with an opaque red background.
        enter(m_activity, 2, R.id.digit_8);
        assertEquals(Rule.State.BAD, rule(0).getState());
        assertEquals(0xFFFF0000, ruleColour(0));

        // 169 is 13 squared, so the clue becomes GOOD with a white background.
        enter(m_activity, 2, R.id.digit_9);
        assertEquals(Rule.State.GOOD, rule(0).getState());
        assertEquals(0xFFFFFFFF, ruleColour(0));
    }

    @Test
    public void digitsAndCalculatorLastWhenReopened() {
        enter(m_activity, 5, R.id.digit_7);
        tap(m_activity.findViewById(R.id.calc_button));
        tap(inPopup(R.id.calc_6));
        tap(inPopup(R.id.calc_times));
        tap(inPopup(R.id.calc_7));

        // Both the entered digit and the unfinished calculator expression must survive destroying
        // the screen.
        reopen();
        assertEquals("7", shown(5));
        tap(m_activity.findViewById(R.id.calc_button));
        assertEquals("6\u00D77", text(inPopup(R.id.calc_text)));
    }

    @Test
    public void calculatorResultReachesTablesHistory() {
        tap(m_activity.findViewById(R.id.calc_button));
        for (int key : new int[] {R.id.calc_2, R.id.calc_plus, R.id.calc_3, R.id.calc_times,
                                  R.id.calc_4, R.id.calc_equals})
            tap(inPopup(key));
        // Multiplication goes first: 3 times 4 is 12, and adding 2 gives 14.
        assertEquals("2+3\u00D74=14", text(inPopup(R.id.calc_text)));

        tap(m_activity.findViewById(R.id.tables_button));
        tap(inPopup(R.id.tables_calchist));
        ViewGroup cols = (ViewGroup)inPopup(R.id.table_cols);
        // The single history entry fills the first column and leaves the second hidden.
        assertEquals("2+3\u00D74=14", text(cols.getChildAt(0)));
        assertEquals(View.GONE, cols.getChildAt(1).getVisibility());
    }

    @Test
    public void tablesToolDealsSquaresIntoThreeColumns() {
        tap(m_activity.findViewById(R.id.tables_button));
        assertEquals(View.GONE, inPopup(R.id.table_scroller).getVisibility());
        tap(inPopup(R.id.tables_squares));

        assertEquals(View.GONE, inPopup(R.id.tables_select).getVisibility());
        assertEquals(View.VISIBLE, inPopup(R.id.table_scroller).getVisibility());
        ViewGroup cols = (ViewGroup)inPopup(R.id.table_cols);
        // Squares below 1000 run from 1 to 961, 31 of them, dealt in turn across the three
        // columns, so line i of column c is squares[i*3+c]. Column 0 gets indexes 0, 3 and so on
        // up to 30: eleven lines, ending with 961.
        int[] squares = Tables.getTable(0);
        for (int c = 0; c < 3; c++) {
            String[] lines = text(cols.getChildAt(c)).split("\n");
            assertEquals(View.VISIBLE, cols.getChildAt(c).getVisibility());
            for (int i = 0; i < lines.length; i++)
                assertEquals(String.valueOf(squares[i * 3 + c]), lines[i]);
        }
        assertEquals("1", text(cols.getChildAt(0)).split("\n")[0]);
        assertEquals("961", text(cols.getChildAt(0)).split("\n")[10]);
    }

    @Test
    public void clearAsksThenEmptiesAndUnlocksASolvedGrid() {
        // A solved grid locks its cells, so tapping one opens no digit popup.
        solve(m_activity, 0);
        tap(cell(m_activity, 5));
        assertNull(inPopup(R.id.digit_1));   // locked: no digit popup

        tap(m_activity.findViewById(R.id.clear_button));
        assertEquals("Clear Puzzle?", alertTitle());
        // Declining leaves the grid solved, with cell 5 still showing 6.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("6", shown(5));

        tap(m_activity.findViewById(R.id.clear_button));
        // Accepting empties every cell, resets the clue states to NONE and unlocks the cells.
        yes();
        assertEquals("", shown(5));
        assertEquals("", shown(0));
        assertEquals(Rule.State.NONE, rule(0).getState());
        tap(cell(m_activity, 5));
        assertNotNull(inPopup(R.id.digit_1));
    }

    @Test
    public void firstPuzzleAwardsFiveDailyHintsAndAHintRevealsTheAnswer() {
        // The first opening grants the daily award of 5 hints and shows it in a dialog.
        assertEquals("Daily Hints", alertTitle());
        assertTrue(shadowOf(alert()).getMessage().toString().contains("awarded 5 hints"));
        yes();

        enter(m_activity, 5, R.id.digit_hint);
        assertEquals("Use Hint?", alertTitle());
        assertTrue(shadowOf(alert()).getMessage().toString().contains("5 hints"));
        yes();
        // The hint writes the answer, 6, into cell 5.
        assertEquals("6", shown(5));

        // Shown again without charging, and kept when reopened
        enter(m_activity, 5, R.id.digit_hint);
        reopen();
        assertEquals("6", shown(5));
        // Hinting the same cell again cost nothing: after reopening, the count is 4, one below the
        // 5 awarded.
        enter(m_activity, 0, R.id.digit_hint);
        assertTrue(shadowOf(alert()).getMessage().toString().contains("have 4 hints"));
    }

    @Test
    public void laterDayAwardsTwoAndTheSameDayNone() {
        GameState state = new GameState(m_activity);
        // Record -2 holds the day of the last award in its rank, and the first opening has already
        // set it.
        int today = state.loadState(-2).getRank();
        assertNotEquals(0, today);

        AlertDialog first = alert();
        reopen();
        // On the same day, reopening shows no new dialog, so the latest alert is still the first
        // one.
        assertSame(first, alert());

        // Backdating the award by one day makes the next opening award 2 more, so 5 plus 2 gives
        // 7, and stores today again.
        state.saveState(new GameState.State(-2, today - 1, null));
        reopen();
        assertTrue(shadowOf(alert()).getMessage().toString().contains("awarded 2 hints, giving you a total of 7"));
        assertEquals(today, state.loadState(-2).getRank());
    }

    @Test
    public void noHintsLeftSaysSoWithBillingOff() {
        // Without an installer set, as here, the hint button is hidden.
        assertEquals(View.GONE, m_activity.findViewById(R.id.hint_button).getVisibility());
        // Sets zero daily and zero paid hints in record -1.
        new GameState(m_activity).saveState(new GameState.State(-1, 0, 0));
        reopen();
        enter(m_activity, 5, R.id.digit_hint);
        assertEquals("No More Hints", alertTitle());
        yes();
        // The refused hint leaves cell 5 empty.
        assertEquals("", shown(5));
    }

    @Test
    public void helpScreensOpenAndDrag() {
        tap(m_activity.findViewById(R.id.help_button));
        tap(inPopup(R.id.help_puzzles));
        assertEquals("How to play", text(inPopup(R.id.popup_title)));
        tap(m_activity.findViewById(R.id.help_button));
        tap(inPopup(R.id.help_tools));
        assertEquals("The tools", text(inPopup(R.id.popup_title)));
        tap(m_activity.findViewById(R.id.help_button));
        tap(inPopup(R.id.help_hints));
        assertEquals("Hints", text(inPopup(R.id.popup_title)));
        // With no store, the help screen hides buying hints too.
        assertEquals(View.GONE, inPopup(R.id.help_buy_hints).getVisibility());
        assertEquals(View.GONE, inPopup(R.id.help_buy_hints_line).getVisibility());

        // A drag moves the popup and its release is no tap
        View content = popup().getContentView();
        WindowManager.LayoutParams place = (WindowManager.LayoutParams)content.getRootView().getLayoutParams();
        int x = place.x;
        long t = SystemClock.uptimeMillis();
        // The down at (10, 10) and the move to (300, 200) shift the popup 290 pixels right. The up
        // after a drag does not count as a tap, so the popup stays open until the tap below.
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300, 200, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 200, 0));
        assertTrue(popup().isShowing());
        assertEquals(x + 290, ((WindowManager.LayoutParams)content.getRootView().getLayoutParams()).x);
        tap(content);
        assertFalse(popup().isShowing());
    }

    @Test
    public void advertFollowsTheScreen() {
        com.google.android.gms.ads.AdView ad = m_activity.findViewById(R.id.adView);
        assertEquals("resumed", ad.getState());
        m_controller.pause();
        assertEquals("paused", ad.getState());
        m_controller.stop().destroy();
        assertEquals("destroyed", ad.getState());
    }
}

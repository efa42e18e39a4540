/*
 * Test helpers that drive PuzzleActivity through Robolectric the way a player would. open starts
 * the activity for a puzzle number and group, tap sends a touch and then idles the main looper,
 * and enter taps a grid cell and then a key of the digit popup that the tap opened. solve takes
 * the answers from PuzzleFactory and enters them cell by cell, and the alert helpers read and
 * press the latest AlertDialog.
 */
package com.teltafen.crossfig;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.teltafen.crossfig.model.Puzzle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives the screens as a user would. AsyncTasks run on the thread that starts them, so each
 * step's background work is done when it returns.
 */
class Ui {
    /**
     * Indexed by digit value, so DIGITS[d] is the key for d; solve relies on every answer being 0
     * to 9.
     */
    static final int[] DIGITS = {R.id.digit_0, R.id.digit_1, R.id.digit_2, R.id.digit_3,
        R.id.digit_4, R.id.digit_5, R.id.digit_6, R.id.digit_7, R.id.digit_8, R.id.digit_9};

    static void runTasksInline() {
        // The override is static, so it must be in place before the activity starts a task, and it
        // holds for every task that follows.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Down and up share one time and point (1,1), so the view sees a click and not a long
        // press; a View posts its click handler on ACTION_UP, which is why the looper is idled
        // afterwards.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        ShadowLooper.idleMainLooper();
    }

    static PopupWindow popup() {
        // This is the latest popup anywhere in the application, so it is the one the preceding tap
        // opened.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static View inPopup(int id) {
        return popup().getContentView().findViewById(id);
    }

    static String text(View view) {
        return ((TextView)view).getText().toString();
    }

    static ActivityController<PuzzleActivity> open(int puzzle, String groupName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleActivity.class);
        intent.putExtra("groupname", groupName);
        intent.putExtra("puzzle", puzzle);
        ActivityController<PuzzleActivity> controller =
            Robolectric.buildActivity(PuzzleActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static View cell(PuzzleActivity activity, int n) {
        // Cells are found by the tag "G" plus their row-order index, from 0 up to columns times
        // rows minus one.
        return activity.findViewById(R.id.grid).findViewWithTag("G" + n);
    }

    // Taps a cell and a key of the digit popup
    static void enter(PuzzleActivity activity, int n, int keyId) {
        tap(cell(activity, n));
        tap(inPopup(keyId));
    }

    // Enters every answer of a puzzle
    static void solve(PuzzleActivity activity, int puzzle) {
        Puzzle answers = new PuzzleFactory(activity).getPuzzle(puzzle);
        // Every index of the grid is visited, and cells whose answer is negative are skipped; a 3
        // by 3 puzzle gives n from 0 to 8.
        for (int n = 0; n < answers.getNumCols() * answers.getNumRows(); n++) {
            if (answers.getCell(n).getAns() >= 0)
                enter(activity, n, DIGITS[answers.getCell(n).getAns()]);
        }
    }

    static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String alertTitle() {
        return shadowOf(alert()).getTitle().toString();
    }

    static void answer(int button) {
        // getButton gives null when the dialog has no such button, so this call then throws.
        alert().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void yes() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }
}

/*
 * Stores progress for each number in one SQLite table keyed by num. Puzzle numbers 0 and up keep
 * done, hints used and free text, while the keys -1 and -2 reuse the same columns for hint totals
 * and the last award day. State is the value passed in and out: saveState writes all six columns
 * at once, and loadState fills a default State, overwriting it only when a row exists. Every
 * public method opens the database, runs one statement and closes it again.
 */
package com.teltafen.crossfig;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.SparseIntArray;

/**
 * Saved progress, one record per number in SQLite. Puzzles are 0 and up, record -1 holds the
 * daily and paid hint totals and record -2 the day of the last daily award in its rank. Called
 * from AsyncTask threads.
 */
public class GameState extends SQLiteOpenHelper {

    private static final String DB_NAME = "gamestate.db";
    private static final int DB_VERSION = 1;

    /**
     * Holds one row, and which fields mean anything depends on num. Each of the three constructors
     * sets only the fields its kind of record uses and leaves the rest at their defaults.
     */
    public static class State {
        private int m_num;
        private boolean m_done = false;
        private int m_hints = 0;            // hints used, or daily hints for record -1
        private int m_paid = 0;
        private int m_rank = 0;
        private String m_info = "";

        public State(int num, boolean done, int hintsUsed, String info) {
            m_num = num;
            m_done = done;
            m_hints = hintsUsed;
            m_info = info;
        }

        /**
         * For record -1 the daily count goes into m_hints, the same column a puzzle uses for hints
         * used.
         */
        public State(int num, int dailyHints, int paidHints) {
            m_num = num;
            m_hints = dailyHints;
            m_paid = paidHints;
        }

        /**
         * For record -2 the day number goes into rank. A null info is written as SQL NULL, and
         * loadState reads it back as an empty string.
         */
        public State(int num, int rank, String info) {
            m_num = num;
            m_rank = rank;
            m_info = info;
        }

        public boolean isDone() {
            return m_done;
        }

        public String getInfo() {
            return m_info;
        }

        public int getDailyHints() {
            return m_hints;
        }

        public int getPaidHints() {
            return m_paid;
        }

        public int getRank() {
            return m_rank;
        }
    }

    public GameState(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Declaring num as INTEGER PRIMARY KEY gives each number a single row, which saveState
        // relies on to overwrite.
        db.execSQL("CREATE TABLE state (num INTEGER PRIMARY KEY, done INTEGER, hints INTEGER,"
                   + " paid INTEGER, rank INTEGER, info TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveState(State state) {
        ContentValues values = new ContentValues();
        values.put("num", state.m_num);
        values.put("done", state.m_done ? 1 : 0);
        values.put("hints", state.m_hints);
        values.put("paid", state.m_paid);
        values.put("rank", state.m_rank);
        values.put("info", state.m_info);
        SQLiteDatabase db = getWritableDatabase();
        // replace removes any row with the same num before inserting, so saving record 3 twice
        // leaves one row holding the second values.
        db.replace("state", null, values);
        db.close();
    }

    /**
     * A number never saved gives a State with done false, every number 0 and info "".
     */
    public State loadState(int num) {
        State state = new State(num, false, 0, "");
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT done, hints, paid, rank, info FROM state WHERE num = ?",
                                    new String[] {String.valueOf(num)});
        if (cursor.moveToFirst()) {
            state.m_done = cursor.getInt(0) != 0;
            state.m_hints = cursor.getInt(1);
            state.m_paid = cursor.getInt(2);
            state.m_rank = cursor.getInt(3);
            // Covers rows saved with a null info, such as a -2 record built with null.
            state.m_info = cursor.isNull(4) ? "" : cursor.getString(4);
        }
        cursor.close();
        db.close();
        return state;
    }

    // Each solved puzzle number maps to 1
    public SparseIntArray getDone() {
        SparseIntArray done = new SparseIntArray();
        SQLiteDatabase db = getReadableDatabase();
        // num >= 0 leaves out the hint-total and award-day records, which share the table.
        Cursor cursor = db.rawQuery("SELECT num FROM state WHERE num >= 0 AND done = 1", null);
        while (cursor.moveToNext())
            done.put(cursor.getInt(0), 1);
        cursor.close();
        db.close();
        return done;
    }

    // Hints used over all puzzles
    public int getUsedHints() {
        SQLiteDatabase db = getReadableDatabase();
        // TOTAL gives 0.0 rather than NULL when no row matches, so getInt yields 0 for an empty
        // table. The filter also skips record -1, whose hints column holds the daily count.
        Cursor cursor = db.rawQuery("SELECT TOTAL(hints) FROM state WHERE num >= 0", null);
        int used = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        db.close();
        return used;
    }

    public static boolean isRunningEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
            || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
            || Build.PRODUCT.startsWith("sdk");
    }
}

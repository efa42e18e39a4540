/*
 * Shows the puzzles of one group, picked by the "group" index in the starting intent, as a grid of
 * image buttons, and opens PuzzleActivity for the tapped puzzle. ChooseView sizes the buttons and
 * centres them. Each button carries its puzzle number as its tag, which onClick reads back. On
 * every resume, solved state is read from GameState in a background task and ticks are drawn on
 * solved buttons. The advert view's pause, resume and destroy follow the activity's lifecycle, and
 * a result code of 2 from the puzzle screen closes this screen too.
 */
package com.teltafen.crossfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.List;

public class ChooseActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    
    public class ChooseView extends ViewGroup {

        private int m_cols = 0;
        private int m_rows = 0;
        private int m_gridSize = 0;
        private int m_btnSize = 0;

        public ChooseView(Context context) {
            super(context);
        }
        
        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            setMeasuredDimension(width, height);
            boolean landscape = (width > height);
            int count = getChildCount();
            // Landscape uses three rows and portrait uses three columns, with the other dimension
            // rounded up to fit every child; in portrait, 8 buttons give 3 columns by 3 rows.
            m_cols = landscape ? ((count + 2) / 3) : 3;
            m_rows = landscape ? 3 : ((count + 2) / 3);
            // Cells are square and as large as both directions allow, and each button fills five
            // sixths of a cell, leaving the rest as spacing.
            m_gridSize = Math.min(height / m_rows, width / m_cols);
            m_btnSize = m_gridSize * 5 / 6;
            int sp = MeasureSpec.makeMeasureSpec(m_btnSize, MeasureSpec.EXACTLY);
            for (int c = 0; c < count; c++)
                getChildAt(c).measure(sp, sp);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            int height = bottom - top;
            int count = getChildCount();
            for (int c = 0; c < count; c++) {
                View view = getChildAt(c);
                // Positions are offsets from the centre measured in half-cells, so the grid sits
                // centred and fills row by row. With 3 columns, c%3 values of 0, 1 and 2 give col
                // 2, 0 and -2, which put button centres at width/2 minus one cell, width/2, and
                // width/2 plus one cell.
                int col = m_cols - 1 - c % m_cols * 2;
                int row = m_rows - 1 - c / m_cols * 2;
                int cellLeft = (width - col * m_gridSize - m_btnSize) / 2;
                int cellTop = (height - row * m_gridSize - m_btnSize) / 2;
                view.layout(cellLeft, cellTop, cellLeft + m_btnSize, cellTop + m_btnSize);
            }
        }
    }
    
    private ChooseView m_chooseView = null;

    private PuzzleFactory m_puzzleFactory = null;
    private PuzzleFactory.Group m_group = null;
    private View[] m_chooseBtns = null;
    private Drawable m_tick = null;
    
    private AdView m_adView = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An index outside the group list falls back to the first group.
        int groupIndex = getIntent().getIntExtra("group", 0);
        m_puzzleFactory = new PuzzleFactory(this);
        List<PuzzleFactory.Group> groups = m_puzzleFactory.getGroups();
        if (groupIndex < 0 || groupIndex >= groups.size())
            groupIndex = 0;
        m_group = groups.get(groupIndex);
        setContentView(R.layout.choose_activity);
        ((TextView)findViewById(R.id.title)).setText(m_group.getName());
        // On an emulator, tapping the title hides the advert view.
        if (GameState.isRunningEmulator()) {
            findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    View adView = findViewById(R.id.adView);
                    if (adView != null)
                        adView.setVisibility(View.GONE);
                }});
        }
        m_chooseView = new ChooseView(this);
        ((ViewGroup)findViewById(R.id.choose_area)).addView(m_chooseView);
        int count = m_group.getPuzzleNums().size();
        m_tick = getResources().getDrawable(R.drawable.tick);
        m_chooseBtns = new View[count];
        for (int c = 0; c < count; c++) {
            View view = LayoutInflater.from(this).inflate(R.layout.choose_btn, null);
            int puzzle = m_group.getPuzzleNums().get(c);
            // onClick reads this tag to find which puzzle to open.
            view.setTag(puzzle);
            view.setOnTouchListener(this);
            view.setOnClickListener(this);
            ImageView image = (ImageView)view.findViewById(R.id.puzzle_icon);
            int imgId = PuzzleFactory.getDrawId(puzzle);
            image.setImageDrawable(getResources().getDrawable(imgId));
            m_chooseView.addView(view);
            m_chooseBtns[c] = view;
        }
        // Show adverts only if allowed
        if (Privacy.allowAds) {
            m_adView = (AdView)findViewById(R.id.adView);
            Privacy.ShowAdvert(m_adView);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 123 is the request code onClick uses, and result code 2 from the puzzle screen closes
        // this list as well.
        if (requestCode == 123 && resultCode == 2)
            finish();
    }

    // Called when the activity is (re-)started and in view.
    public void onResume() {
        super.onResume();
        // Check if no-ads purchase has finished.
        (new PuzzleHints()).checkNoAds(this);
        // Solved state is loaded off the main thread, and onPostExecute applies it on the main
        // thread, where views may be changed.
        final GameState gameState = new GameState(this);
        (new AsyncTask<Void, Void, SparseIntArray>() {
            protected SparseIntArray doInBackground(Void... args) {
                return gameState.getDone();
            }
            protected void onPostExecute(SparseIntArray done) {
                updateTicks(done);
            }
        }).execute();
        if (m_adView != null) {
            m_adView.resume();
        }
    }
    
    @Override
    public void onPause() {
        if (m_adView != null) {
            m_adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (m_adView != null) {
            m_adView.destroy();
        }
        super.onDestroy();
    }
    
    private void updateTicks(SparseIntArray done) {
        int count = m_group.getPuzzleNums().size();
        for (int c = 0; c < count; c++) {
            int puzzle = m_group.getPuzzleNums().get(c);
            // SparseIntArray.get returns 0 for puzzles with no entry, so only puzzles stored as 1
            // get a tick. Ticks are only added here and never removed.
            if (done.get(puzzle) == 1) {
                ((ImageView)m_chooseBtns[c].findViewById(R.id.puzzle_tick))
                    .setImageDrawable(m_tick);
            }
        }
    }
    
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        ImageView image = ((ImageView)view.findViewById(R.id.puzzle_icon));
        if (image == null)
            return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Tints the icon translucent green while it is pressed; returning false lets the
            // button still receive the click.
            image.setColorFilter(Color.argb(102, 0, 255, 0));
        }
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            image.clearColorFilter();
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // The tag was set from an Integer puzzle number, so its string form parses back to that
        // number.
        int puzzID = Integer.parseInt(view.getTag().toString());
        Intent intent = new Intent(this, PuzzleActivity.class);
        intent.putExtra("groupname", m_group.getName());
        intent.putExtra("puzzle", puzzID);
        startActivityForResult(intent, 123);
    }
}

/*
 * Runs one numbered puzzle: a grid of cells above a list of rules, with a tool bar for calculator,
 * tables, clearing, the hint store and help. A tap on a free grid cell opens a digit popup, and
 * the chosen digit is written to both the Puzzle model and the matching CellView; then every rule
 * is re-checked, completion is tested and state is saved on a background thread. onTouch is shared
 * by grid cells and popup buttons: it drags the open popup and otherwise dispatches by view id
 * through the select* methods, falling back to cell tags and then to closing the popup. onResume
 * restores the grid and calculator with loadState, and hint totals with loadHints. Hint counts
 * live in PuzzleHints and GameState records -1 and -2, and purchased hints arrive through the
 * Purchase listener callbacks.
 */
package com.teltafen.crossfig;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.teltafen.crossfig.GameState.State;
import com.teltafen.crossfig.PuzzleHints.HintAlert;
import com.teltafen.crossfig.model.Puzzle;
import com.teltafen.crossfig.model.Rule;
import com.teltafen.crossfig.model.Tables;
import com.teltafen.iap.Purchase;
import com.teltafen.iap.Purchase.SKU;
import com.teltafen.iap.Purchase.SKUType;
import com.teltafen.iap.PurchaseFactory;

import java.util.List;
import java.util.TimeZone;

public class PuzzleActivity extends ListActivity implements View.OnTouchListener, com.teltafen.iap.Purchase.PurchaseListener {

    /**
     * Order matters: selectDigit writes the array index as the cell value for the first ten
     * entries, maps the second-to-last (delete) to EMPTY and treats the last (hint) apart, so a
     * new id must not be inserted before digit_del.
     */
    private static final int[] DIGIT_IDS = {
        R.id.digit_0,
        R.id.digit_1,
        R.id.digit_2,
        R.id.digit_3,
        R.id.digit_4,
        R.id.digit_5,
        R.id.digit_6,
        R.id.digit_7,
        R.id.digit_8,
        R.id.digit_9,
        R.id.digit_del,
        R.id.digit_hint
        };

    /**
     * Ids that get the touch listener in the finish popup; selectFinish acts on the two return
     * buttons.
     */
    private static final int[] FINISHED_IDS = {
        R.id.completed,
        R.id.return_to_main,
        R.id.return_to_level
        };

    /**
     * The array index is passed to m_calc.action, so this order defines which calculator action
     * each button triggers; the display text view is included too, and touching it sends index 16.
     */
    private static final int[] CALC_IDS = {
        R.id.calc_0,
        R.id.calc_1,
        R.id.calc_2,
        R.id.calc_3,
        R.id.calc_4,
        R.id.calc_5,
        R.id.calc_6,
        R.id.calc_7,
        R.id.calc_8,
        R.id.calc_9,
        R.id.calc_del,
        R.id.calc_equals,
        R.id.calc_plus,
        R.id.calc_minus,
        R.id.calc_times,
        R.id.calc_divide,
        R.id.calc_text
        };

    /**
     * selectTable passes indexes 0 to 2 straight to Tables.getTable; the calculator-history entry
     * is handled by its id instead.
     */
    private static final int[] TABLES_IDS = {
        R.id.tables_squares,
        R.id.tables_cubes,
        R.id.tables_primes,
        R.id.tables_calchist
        };

    /**
     * Buttons of the help menu popup; selectHelp opens a large draggable screen for each.
     */
    private static final int[] HELP_IDS = {
        R.id.help_puzzles,
        R.id.help_tools,
        R.id.help_hints
        };

    /**
     * Matched to SKU_LIST by index; selectStoreItem and showStore stop at the shorter of the two
     * arrays.
     */
    private static final int[] STORE_IDS = {
        R.id.store_entry_1,
        R.id.store_entry_2,
        R.id.store_entry_3,
        R.id.store_entry_4
        };

    /**
     * Each entry's value is the number of hints added by consumed() once that purchase is
     * consumed, and is also the count shown in the store.
     */
    private static final SKU[] SKU_LIST = {
        new SKU("com.teltafen.crossfig.hint15",  SKUType.Consumable, 15),
        new SKU("com.teltafen.crossfig.hint40",  SKUType.Consumable, 40),
        new SKU("com.teltafen.crossfig.hint100", SKUType.Consumable, 100),
        new SKU("com.teltafen.crossfig.hint250", SKUType.Consumable, 250)
        };

    private static int ID_DIGIT_COLOR = Color.parseColor("#000044"); // Cell identifying digit

    /**
     * Measured in dp: onTouch multiplies it by screen density and compares it with the larger of
     * the x and y moves, so at density 2 a finger must move more than 24 pixels before a touch
     * becomes a drag.
     */
    private int MAX_CLICK_DRIFT = 12;            // If drag less than this, it is a click rather than drag
    private DisplayMetrics m_metrics = null;     // Screen size information
    private boolean m_largeScreen = false;       // True if smallest screen side is at least 500dp

    private ToolHandler m_toolHandler = null;    // Handle tools bar at bottom of the screen
    private String m_groupName = null;           // Difficult level
    private int m_puzzleNum = -1;                // In m_groupName series
    private Puzzle m_puzzle = null;
    private GridView m_grid = null;
    private List<Rule> m_ruleList = null;        // Puzzle rules
    private RuleAdapter m_ruleAdapter = null;
    /**
     * Row-major cell index, as in the "G<index>" tags; it stays set after a popup closes so the
     * cell can be deselected and written to.
     */
    private int m_currCell = 0;                  // Currently selected cell
    /**
     * Restored from saved state in loadState and set by checkComplete; clearCells leaves it as it
     * is.
     */
    private boolean m_done = false;              // Once solved
    /**
     * While set, onTouch ignores grid cell taps, so a solved puzzle cannot be edited until
     * cleared.
     */
    private boolean m_locked = false;            // Set once solved, cleared when the puzzle is cleared
    private Calculator m_calc = new Calculator();      // Calculator
    private PuzzleHints m_hints = new PuzzleHints();   // Track hints used
    private Purchase m_purchase = null;                // For in_app purchases
    private AdView m_adView = null;              // Advert banner
    
    /**
     * At most one popup is open: makeGridPopup dismisses the old one before replacing it, and
     * closing paths set this back to null.
     */
    private PopupWindow m_popup = null;          // Active popup
    private Point m_popupLocn = new Point();     // Popup location
    /**
     * Raw screen position of the last processed touch, so each move shifts the popup by the delta
     * since the previous event.
     */
    private Point m_dragPoint = new Point();     // Used to track drag
    private boolean m_dragStarted = false;       // Used to track drag


/*----------------------------------------

    ACTIVITY CREATION/DESTRUCTION

 *----------------------------------------*/


    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Set basics
        setContentView(R.layout.puzzle_activity);
        // Measure screen
        m_metrics = new DisplayMetrics();
        WindowManager wm = getWindowManager();
        wm.getDefaultDisplay().getMetrics(m_metrics);
        // Smallest side in dp: 1080x1920 pixels at density 3 gives 360, not large; 1600x2560 at
        // density 2 gives 800, large.
        m_largeScreen = Math.min(m_metrics.heightPixels,m_metrics.widthPixels)/m_metrics.density>=500;

        // Get puzzle data
        m_groupName = getIntent().getStringExtra("groupname");
        // Defaults to puzzle 0 when the extra is missing; only a negative number makes saveState
        // and loadState do nothing.
        m_puzzleNum = getIntent().getIntExtra("puzzle", 0);

        // Set up puzzle
        m_puzzle = new PuzzleFactory(this).getPuzzle(m_puzzleNum);
        
        // GridView reads the m_puzzle field and resets every non-block cell to EMPTY, so the field
        // must be set first and saved values are applied later by loadState.
        m_grid = new GridView(this, m_puzzle);
        ViewGroup outer = (ViewGroup)findViewById(R.id.grid);
        outer.addView(m_grid);

        m_ruleList = m_puzzle.getRules();
        // The adapter holds the same list that checkRules updates, so notifyDataSetChanged is
        // enough to redraw rule states.
        m_ruleAdapter = new RuleAdapter(this, R.layout.rule_item, m_ruleList);
        setListAdapter(m_ruleAdapter);

        // Set up buttons
        m_purchase = PurchaseFactory.getPurchase(this, SKU_LIST);
        m_toolHandler = new ToolHandler();
        // m_purchase must exist before this call; when billing is disabled the tool bar hint
        // button is hidden.
        m_toolHandler.init(m_purchase.billingEnabled());

        // Show adverts if allowed
        if(Privacy.allowAds) {
            m_adView = (AdView)findViewById(R.id.adView);
            // m_adView stays null when ads are not allowed, and every later advert call checks for
            // null.
            Privacy.ShowAdvert(m_adView);
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        // Register listener for in-app purchases
        m_purchase.register();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Check whether adverts should be removed
        m_hints.checkNoAds(this);
        // Reconstruct saved game state
        loadState();
        // Reconstruct saved hint state, check for daily hints and consume purchases
        loadHints();
        // Resume advert
        if(m_adView != null) {
            m_adView.resume();
        }
    }


    @Override
    public void onPause() {
        // Pause advert
        if(m_adView != null) {
            m_adView.pause();
        }
        super.onPause();
    }


    @Override
    public void onStop() {
        super.onStop();
        // Closes any open popup when the activity leaves the screen; the selected cell's highlight
        // is not cleared here, unlike onBackPressed.
        if(m_popup != null) {
            m_popup.dismiss();
        }
        m_popup = null;
    }


    @Override
    public void onDestroy() {
        // Shutdown advert
        if(m_adView != null) {
            m_adView.destroy();
        }
        // Shutdown in-app purchases
        if(m_purchase != null) {
            // Nulled after release so the null checks in later callbacks skip it.
            m_purchase.release();
            m_purchase = null;
        }

        super.onDestroy();
    }



/*----------------------------------------

    UI HANDLING
    

 *----------------------------------------*/


    @Override
    public void onBackPressed() {
        // Back first closes an open popup and unhighlights the current cell; only with no popup
        // open does it leave the activity.
        if(m_popup != null) {
            m_popup.dismiss();
            m_popup = null;
            m_grid.getCell(m_currCell).setSelected(false);
            return;
        }
        super.onBackPressed();
    }



    // Make popup from button location
    public void makeGridPopup(int view_id,              // Popup resource
                              int[] button_ids,         // Array of buttons in the popup
                              View clickView,           // View clicked to make the popup
                              boolean enlargeTab,       // Increase font size of button text
                              boolean dragPopup         // Show as a large fixed-size popup
                             ) {
        // Dismiss any previous popup
        if(m_popup != null) {
            // The old window is replaced, not stacked, so m_popup always refers to the popup just
            // built below.
            m_popup.dismiss();
        }

        // Create the popup
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup popup = (ViewGroup)inflater.inflate(view_id, null, false);
        // The popup root also gets onTouch, so dragging its background moves it, and a plain tap
        // on it reaches the final branch of onTouch and closes it.
        popup.setOnTouchListener(this);

        // Set button click responses, etc
        if(button_ids != null) {
            for(int i=0; i<button_ids.length; i++) {
                // Every id in button_ids must exist in this layout; findViewById returns null for
                // a missing id and the next line would then throw.
                View view = popup.findViewById(button_ids[i]);
                view.setOnTouchListener(this);
                // Only text views are enlarged; image buttons in the list just get the touch
                // listener.
                if(enlargeTab && view instanceof TextView) {
                    TextView text = (TextView)view;
                    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                }
            }
        }

        // If large screen in operation, expand text
        if(m_largeScreen) {
            // Title and close label are enlarged only when present in the layout, so every popup
            // layout can share this code.
            int resize = 28;
            View item;
            item = popup.findViewById(R.id.popup_title);
            if(item != null && item instanceof TextView) {
                TextView text = (TextView)item;
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, resize);
            }
            item = popup.findViewById(R.id.popup_close);
            if(item != null && item instanceof TextView) {
                TextView text = (TextView)item;
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, resize);
            }
        }

        // If billing not available, hide the hint purchase help
        if(!m_purchase.billingEnabled()) {
            // Help layouts contain these rows; other layouts do not, hence the null checks.
            View view = popup.findViewById(R.id.help_buy_hints);
            if(view != null) {
                view.setVisibility(View.GONE);
            }
            view = popup.findViewById(R.id.help_buy_hints_line);
            if(view != null) {
                view.setVisibility(View.GONE);
            }
        }

        // Calculate popup geometry
        m_popup = new PopupWindow(popup);
        m_popup.setOutsideTouchable(true);

        // Example on a 1080x1920 screen: 945x1440 pixels placed at (67, 240), leaving about 67
        // pixels each side and 240 above and below.
        if(dragPopup) {
            // Draggable help screens will be big
            m_popup.setWidth(m_metrics.widthPixels*7/8);
            m_popup.setHeight(m_metrics.heightPixels*3/4);
            m_popupLocn.x = m_metrics.widthPixels/16;
            m_popupLocn.y = m_metrics.heightPixels/8;
            m_popup.showAtLocation(popup, Gravity.NO_GRAVITY|Gravity.TOP|Gravity.LEFT, m_popupLocn.x, m_popupLocn.y);
            m_popup.update();
            return;
        }

        // Size popup to its content
        popup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        m_popup.setWidth(popup.getMeasuredWidth());
        m_popup.setHeight(popup.getMeasuredHeight());

        int[] loc = new int[2];
        clickView.getLocationInWindow(loc); // Screen (window) coordinates
        // Try to overlap middle of popup with middle of button
        int x = loc[0] + clickView.getWidth()/2 - popup.getMeasuredWidth()/2;
        int y = loc[1] + clickView.getHeight()/2 - popup.getMeasuredHeight()/2;
        // Constrain popup to fit within grid area
        View grid = findViewById(R.id.grid);
        grid.getLocationInWindow(loc);
        // Clamps into the grid area: with the grid at x=0 and 1080 wide, min(-10, 780) is -10 and
        // max(-10, 0) gives 0. If the popup is wider than the grid, the max wins and it aligns
        // with the grid's left edge.
        m_popupLocn.x = Math.max(Math.min(x, loc[0]+grid.getMeasuredWidth()-popup.getMeasuredWidth()), loc[0]);
        m_popupLocn.y = Math.max(Math.min(y, loc[1]+grid.getMeasuredHeight()-popup.getMeasuredHeight()), loc[1]);
        m_popup.showAtLocation(popup, Gravity.NO_GRAVITY|Gravity.TOP|Gravity.LEFT, m_popupLocn.x, m_popupLocn.y);
        m_popup.update();
    }


    // Re-check all rules and refresh the rule list
    private void checkRules() {
        // Each rule updates its own state from the current cell values; BAD rules are then drawn
        // red by RuleAdapter.
        for(Rule item: m_ruleList) {
            item.check(m_puzzle);
        }
        m_ruleAdapter.notifyDataSetChanged();
    }


    /**
     * Succeeds only when no cell is EMPTY (block cells hold BLOCK, so they pass) and every rule is
     * GOOD. On success it sets m_done and m_locked; it never clears them.
     */
    private boolean checkComplete() {
        int item = 0;
        int numCols = m_puzzle.getNumCols();
        int numRows = m_puzzle.getNumRows();
        for(item=0; item<numCols*numRows; item++) {
            if(m_puzzle.getCell(item).getValue() == Puzzle.Cell.EMPTY) {
                break;
            }
        }
        if(item<numCols*numRows) {
            return false; // not all cells filled yet
        }
        for(Rule rule: m_ruleList) {
            if(rule.getState() != Rule.State.GOOD) {
                return false; // not all rules kept
            }
        }
        m_done = true;
        m_locked = true;
        return true;
    }


    public boolean onTouch(View view, MotionEvent event) {
        // Masking drops the pointer index bits, so multi-touch variants compare against the plain
        // action codes.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        // Drag tracking runs for any touched view while a popup is open, including grid cells and
        // popup buttons.
        if(m_popup != null) {
            switch(action) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the popup moves under the finger,
                    // which would shift view-relative coordinates.
                    m_dragPoint = new Point((int)event.getRawX(), (int)event.getRawY());
                    m_dragStarted = false;
                    break;
                case MotionEvent.ACTION_UP:
                    // The release that ends a drag is consumed so it does not also count as a
                    // button press.
                    if(m_dragStarted) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    Point putPoint = new Point((int)event.getRawX(), (int)event.getRawY());
                    // Once a drag has started it continues regardless of distance; until then the
                    // move must pass the click drift threshold.
                    if(m_dragStarted || Math.max(Math.abs(putPoint.x - m_dragPoint.x), Math.abs(putPoint.y - m_dragPoint.y)) > MAX_CLICK_DRIFT*m_metrics.density) {
                        m_popupLocn.x = m_popupLocn.x + putPoint.x - m_dragPoint.x;
                        m_popupLocn.y = m_popupLocn.y + putPoint.y - m_dragPoint.y;
                        // Passing -1 for width and height keeps the popup's current size.
                        m_popup.update(m_popupLocn.x, m_popupLocn.y, -1, -1);
                        m_dragPoint = putPoint;
                        m_dragStarted = true;
                        return true;
                    }
                    break;
                    }
            }
        }

        // Touch event completing drag or click
        if(action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_OUTSIDE) {
            return true;
        }

        int id = view.getId();
        // A digit or delete was written: unhighlight the cell, re-check rules, show the finish
        // popup if solved, then persist.
        if(selectDigit(id)) { // digit chosen
            m_grid.getCell(m_currCell).setSelected(false);
            checkRules();
            if(checkComplete()) {
                showFinish();
            }
            saveState();
            return true;
        }
        if(selectCalc(id)) { // calculator chosen
            // The calculator state is part of the saved info string, hence the save after each
            // key.
            TextView text = (TextView)m_popup.getContentView().findViewById(R.id.calc_text);
            text.setText(m_calc.toString());
            saveState();
            return true;
        }
        if(selectTable(id)) {
            return true;
        }
        if(selectStoreItem(id)) {
            return true;
        }
        if(selectHelp(id)) {
            return true;
        }
        if(selectFinish(id)) {
            return true;
        }

        // Key on grid cell
        String tag = (String)view.getTag();
        // Only non-block cells carry a "G<index>" tag, set in GridView's constructor, so block
        // cells fall through to closing the popup.
        if(tag != null && tag.length()>=2 && tag.charAt(0)=='G' && !m_locked) {
            m_currCell = Integer.valueOf(tag.substring(1));
            CellView cell = m_grid.getCell(m_currCell);
            // If current cell previously shown hint, lock until next move
            if(!cell.getHintShow()) {
                cell.setSelected(true);
                makeGridPopup(R.layout.digit_popup, DIGIT_IDS, view, m_largeScreen, false);
            }
            return true;
        }

        // Anywhere else, cancel popup
        if(m_popup != null) {
            m_popup.dismiss();
            m_popup = null;
            m_grid.getCell(m_currCell).setSelected(false);
            return true;
        }
        return false;
    }


    /**
     * Returns true when the id belongs to the digit popup. Digits and delete write at once; the
     * hint button may reshow a paid hint, or ask to spend one or buy more.
     */
    private boolean selectDigit(int id) {
        int index = 0;
        // Digits and delete; the hint button is handled below
        for(index=0; index<PuzzleActivity.DIGIT_IDS.length-1; index++) {
            if(id == PuzzleActivity.DIGIT_IDS[index]) {
                // Digit chosen
                if(m_popup != null) {
                    m_popup.dismiss();
                }
                m_popup = null;
                // Index 10 is digit_del, which clears the cell.
                if(index >= PuzzleActivity.DIGIT_IDS.length-2) {
                    index = Puzzle.Cell.EMPTY; // clear cell
                }
                m_puzzle.getCell(m_currCell).setValue(index);
                m_grid.getCell(m_currCell).setValue(index);
                // Writing a value ends any hint display on this cell.
                m_grid.getCell(m_currCell).setHintShow(false);
                return true;
            }
        }
        if(id == R.id.digit_hint) {
            if(m_popup != null) {
                m_popup.dismiss();
            }
            m_popup = null;
            // A hint already paid for on this cell is shown again without using another.
            if(m_grid.getCell(m_currCell).getHintUsed()) {
                showHint();
                return true;
            }
            // Pop-up alert explaining that this will use up one hint
            final boolean buy = (m_hints.getAvailable()<=0) ? true : false;
            DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface alertDialog, int button) {
                    if(button == DialogInterface.BUTTON_POSITIVE) {
                        if(buy) {
                            if(m_purchase.billingEnabled()) {
                                showStore();
                            }
                        }
                        else {
                            m_hints.useHint();
                            m_grid.getCell(m_currCell).setHintUsed(true);
                            showHint();
                        }
                    }
                }
            };
            // Buy with billing shows BUY; buy without billing shows NONE, and its positive button
            // then does nothing; otherwise USE.
            m_hints.showAlert(this, buy ? (m_purchase.billingEnabled()?HintAlert.BUY:HintAlert.NONE) : HintAlert.USE, alertListener);
            return true;
        }
        return false;
    }


    /**
     * Writes the cell's answer into the model and view, then runs the same rule, completion and
     * save steps as a typed digit.
     */
    private void showHint() {
        int ans = m_puzzle.getCell(m_currCell).getAns();
        m_puzzle.getCell(m_currCell).setValue(ans);
        m_grid.getCell(m_currCell).setValue(ans);
        // While set, onTouch will not reopen the digit popup for this cell and clearCells leaves
        // it filled.
        m_grid.getCell(m_currCell).setHintShow(true); // keep grid value visible until move passes on
        checkRules();
        if(checkComplete()) {
            showFinish();
        }
        saveState();
    }


    /**
     * The button's index in CALC_IDS is the action code passed to the calculator.
     */
    private boolean selectCalc(int id) {
        int index = 0;
        for(index=0; index<CALC_IDS.length; index++) {
            if(id == CALC_IDS[index]) {
                m_calc.action(index);
                return true;
            }
        }
        return false;
    }


    private boolean selectTable(int id) {
        StringBuilder[] lines = null;
        // Numbers are dealt round-robin into three columns: a table of 1, 4, 9, 16, 25 gives
        // column 0 "1\n16", column 1 "4\n25" and column 2 "9".
        for(int table=0; table<=2; table++) {
            if(id == TABLES_IDS[table]) {
                int[] tab = Tables.getTable(table);
                final int NLINES = 3;
                lines = new StringBuilder[NLINES];
                int i = 0;
                for(int n: tab) {
                    int index = i%lines.length;
                    if(lines[index] == null) {
                        lines[index] = new StringBuilder();
                    }
                    else {
                        lines[index].append('\n');
                    }
                    lines[index].append(n);
                    i++;
                }
            }
        }
        // The history is shown as a single column, with a fallback message when the calculator has
        // not been used.
        if(id == R.id.tables_calchist) {
            StringBuilder hist = new StringBuilder();
            hist.append(m_calc.getHistory());
            if(hist.length() == 0) {
                hist.append("Calculator" + '\n');
                hist.append("yet used with" + '\n');
                hist.append("this puzzle");
            }
            lines = new StringBuilder[1];
            lines[0] = hist;
        }
        if(lines != null) {
            // Show table columns in place of the selection buttons
            View content = m_popup.getContentView();
            content.findViewById(R.id.tables_select).setVisibility(View.GONE);
            content.findViewById(R.id.table_scroller).setVisibility(View.VISIBLE);
            ViewGroup cols = (ViewGroup)content.findViewById(R.id.table_cols);
            for(int i=0; i<lines.length; i++) {
                // Tables with fewer than three numbers leave later columns null, and those column
                // views stay hidden.
                if(lines[i] == null) {
                    break;
                }
                // table_cols must have at least as many child text views as there are columns.
                TextView col = (TextView)cols.getChildAt(i);
                col.setText(lines[i].toString());
                col.setVisibility(View.VISIBLE);
                if(m_largeScreen) {
                    col.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                }
            }
            return true;
        }
        return false;
    }


    private boolean selectStoreItem(int id) {
        int index = 0;
        for(index=0; index<STORE_IDS.length; index++) {
            if(index >= SKU_LIST.length) {
                break;
            }
            if(id == STORE_IDS[index]) {
                // Selected item for purchase
                if(m_popup != null) {
                    m_popup.dismiss();
                }
                m_popup = null;
                // Hints are not credited here; they are added later when the purchase is consumed
                // and consumed() is called.
                m_purchase.requestPurchase(this, SKU_LIST[index].getId());
                return true;
            }
        }
        return false;
    }


    private void showStore() {
        // Anchored on the whole grid, so the store is centred over it.
        makeGridPopup(R.layout.store_popup, STORE_IDS, m_grid, false, false);

        View content = m_popup.getContentView();
        TextView text = (TextView)content.findViewById(R.id.unused_hints);
        text.setText("\u00D7" + m_hints.getAvailable() + " current hints");

        // Prices are read by the same index as SKU_LIST, so this array needs at least one entry
        // per SKU shown.
        String[] prices = m_purchase.getPrices();
        for(int index=0; index<STORE_IDS.length; index++) {
            if(index >= SKU_LIST.length) {
                break;
            }
            int value = SKU_LIST[index].getValue();
            View box = content.findViewById(STORE_IDS[index]);
            text = (TextView)box.findViewById(R.id.buy_hints);
            text.setText("\u00D7" + value);
            text = (TextView)box.findViewById(R.id.buy_text);
            text.setText("(" + value + " hints)");
            text = (TextView)box.findViewById(R.id.buy_price);
            text.setText(prices[index]);
        }
    }


    private boolean selectHelp(int id) {
        if(id == R.id.help_puzzles) {
            // Each help page replaces the help menu popup with a large draggable one.
            makeGridPopup(R.layout.help_puzzle, null, m_grid, m_largeScreen, true);
            return true;
        }
        if(id == R.id.help_tools) {
            makeGridPopup(R.layout.help_tools, null, m_grid, m_largeScreen, true);
            return true;
        }
        if(id == R.id.help_hints) {
            makeGridPopup(R.layout.help_hints, null, m_grid, m_largeScreen, true);
            return true;
        }
        return false;
    }


    private void showFinish() {
        makeGridPopup(R.layout.finish_popup, FINISHED_IDS, m_grid, m_largeScreen, false);

        View content = m_popup.getContentView();
        // The finish popup shows the puzzle's icon from PuzzleFactory.
        int drawId = PuzzleFactory.getDrawId(m_puzzleNum);
        ImageView image = (ImageView)content.findViewById(R.id.puzzle_icon);
        image.setImageDrawable(this.getResources().getDrawable(drawId));

        TextView text = (TextView)content.findViewById(R.id.return_to_main);
        text.setText("Return to\nStart menu");

        text = (TextView)content.findViewById(R.id.return_to_level);
        text.setText("Return to\n" + m_groupName);
    }


    /**
     * Result code 2 asks the caller to go back to the start menu and 3 to the level list; both end
     * the activity.
     */
    private boolean selectFinish(int id) {
        if(id == R.id.return_to_main) {
            setResult(2);
            finish();
        }
        if(id == R.id.return_to_level) {
            setResult(3);
            finish();
        }
        return false;
    }



/*----------------------------------------

    OPERATION
    Communication with Android life-cycle, persistence, billing etc

 *----------------------------------------*/


    @Override
    protected void onActivityResult(int request, int response, Intent data) {
    }


    /**
     * The snapshot (grid string, calculator string, done flag, hint count) is built on the UI
     * thread; only the write runs in the background.
     */
    public void saveState() {
        // A negative puzzle number has no save slot.
        if(m_puzzleNum<0) {
            return;
        }
        // Hints done - daily and purchased hints updated separately
        int hintsUsed = m_grid.countHints();
        // The grid string uses only characters from 'A' upward, never a comma, so the comma
        // joining it to the calculator string can be split on in loadState.
        String grid = m_grid.saveStr();
        String calc = m_calc.saveStr();
        final State save = new State(m_puzzleNum, m_done, hintsUsed,
                                     grid + "," + calc);
        // GameState is created on the UI thread and captured by the task.
        final GameState gameState = new GameState(this);
        // Save state using another thread
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                gameState.saveState(save);
                return null;
            }
        }.execute();
    }


    /**
     * Applies the saved grid, calculator and done flag once the background read finishes; the grid
     * view must already exist.
     */
    public void loadState() {
        if(m_puzzleNum<0) {
            return;
        }
        final GameState gameState = new GameState(this);
        // Load state using another thread
        new AsyncTask<Void, Void, State>() {
            @Override
            protected State doInBackground(Void... voids) {
                return gameState.loadState(m_puzzleNum);
            }
            @Override
            protected void onPostExecute(State state) {
                m_done = state.isDone();
                String info = state.getInfo();
                // items[0] is the grid and items[1] the calculator; missing parts become empty
                // strings, which leave the grid as built and pass an empty string to the
                // calculator.
                String[] items = info.split(",");
                String grid = (items.length > 0) ? items[0] : "";
                m_grid.loadStr(grid);
                String calc = (items.length > 1) ? items[1] : "";
                m_calc.loadStr(calc);
                // Rules are re-checked because loading changes cell values without going through
                // the touch path.
                checkRules();
                // Re-locks a solved puzzle without showing the finish popup again.
                checkComplete();
            }
        }.execute();
    }


    /**
     * Reads hint totals from record -1 and the last day seen from record -2, grants daily hints on
     * a new day, then shows any alert and checks for unconsumed purchases on the UI thread.
     */
    public void loadHints() {
        final GameState gameState = new GameState(this);
        new AsyncTask<Void, Void, PuzzleHints.HintAlert>() {
            @Override
            protected PuzzleHints.HintAlert doInBackground(Void... voids) {
                // Hint totals are kept in record -1
                State save = gameState.loadState(-1);
                // Paid and daily counts come from record -1, while the total used hints is counted
                // separately by GameState.
                int purchasedHintsRemaining = save.getPaidHints();
                int dailyHintsRemaining = save.getDailyHints();
                int totalUsedHints = gameState.getUsedHints();
                m_hints.setTotals(totalUsedHints, dailyHintsRemaining, purchasedHintsRemaining);

                // Test for new day
                // Adjust current time to the local time zone
                long timeMS = System.currentTimeMillis();
                // Adding the zone offset makes days roll over at local midnight: at 23:00 UTC with
                // a +2 hour offset the local time is 01:00, so localDays is one more than the UTC
                // day.
                int offsetMS = TimeZone.getDefault().getOffset(timeMS);
                // Days since the epoch
                int localDays = (int)((timeMS+offsetMS) / (60*60*24*1000));
                // Previous day is kept in record -2
                State lastDay = gameState.loadState(-2);
                // Record -2 keeps the last day in its rank field; a non-null alert means
                // checkDaily found a new day.
                HintAlert alert = m_hints.checkDaily(localDays, lastDay.getRank());
                if(alert != null) {
                    // New day: save hint totals and the current day
                    save = new State(-1, m_hints.getDailyHints(), m_hints.getPaidHints());
                    gameState.saveState(save);
                    // Stores today's day so the daily check fires only once per local day.
                    save = new State(-2, localDays, null);
                    gameState.saveState(save);
                }
                return alert;
            }
            @Override
            protected void onPostExecute(PuzzleHints.HintAlert alert) {
                // Only one alert made at start of execution
                if(alert != null) {
                    // Shown only after the background work so the dialog is created on the UI
                    // thread.
                    m_hints.showAlert(PuzzleActivity.this, alert, null);
                }
                if(m_purchase != null) {
                    // Leads to consumed() for each purchase still to be credited.
                    m_purchase.checkItems((com.teltafen.iap.Purchase.PurchaseListener)PuzzleActivity.this);
                }
            }
        }.execute();
    }

    @Override
    public void have(SKU[] skus) {
    }


    /**
     * Credits the purchased hints at once, persists both totals to record -1 in the background,
     * then shows a confirmation and rechecks advert removal on the UI thread.
     */
    @Override
    public void consumed(SKU sku) {
        // Now have extra hints available
        m_hints.addPaid(sku.getValue());
        // Purchases saved to storage
        final GameState gameState = new GameState(this);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                State state = new State(-1, m_hints.getDailyHints(), m_hints.getPaidHints());
                gameState.saveState(state);
                return null;
            }
            @Override
            protected void onPostExecute(Void v) {
                m_hints.showAlert(PuzzleActivity.this, HintAlert.PAID, null);
                // Check whether adverts should be removed
                m_hints.checkNoAds(PuzzleActivity.this);
            }
        }.execute();
    }


    /**
     * Clears every filled cell except those showing a hint answer, then unlocks the grid and saves
     * it. m_done is left unchanged.
     */
    private void clearCells() {
        int numCols = m_puzzle.getNumCols();
        int numRows = m_puzzle.getNumRows();
        for(int n=0; n<numCols*numRows; n++) {
            // Cells with a non-negative value hold a digit; cells showing a hint answer are kept,
            // so paid answers survive a clear.
            if(m_puzzle.getCell(n).getValue()>=0 && !m_grid.getCell(n).getHintShow()) {
                m_puzzle.getCell(n).setValue(Puzzle.Cell.EMPTY);
                m_grid.getCell(n).setValue(Puzzle.Cell.EMPTY);
                m_grid.getCell(n).setHintShow(false);
            }
        }
        checkRules();
        // Unlocks the grid so cells can be selected again after a solved puzzle is cleared.
        m_locked = false;
        saveState();
    }


    /**
     * Wires the tool bar buttons and opens the matching popup or dialog for each.
     */
    private class ToolHandler implements View.OnClickListener {

        public ToolHandler() {
        }


        public void init(boolean purchaseEnabled) {
            final ViewGroup group = (ViewGroup)(findViewById(R.id.tool_bar));
            ImageButton calc = (ImageButton)group.findViewById(R.id.calc_button);
            ImageButton tables = (ImageButton)group.findViewById(R.id.tables_button);
            ImageButton clear = (ImageButton)group.findViewById(R.id.clear_button);
            ImageButton hint = (ImageButton)group.findViewById(R.id.hint_button);
            ImageButton help = (ImageButton)group.findViewById(R.id.help_button);
            
            calc.setOnClickListener(this);
            tables.setOnClickListener(this);
            clear.setOnClickListener(this);
            // Without billing the hint button is hidden and gets no listener.
            if(purchaseEnabled) {
                hint.setOnClickListener(this);
            }
            else {
                hint.setVisibility(View.GONE);
            }
            help.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            switch(view.getId()) {

                case R.id.calc_button:
                    // Tool popups anchor on the grid; the calculator display is filled right after
                    // creation with the current calculator state.
                    makeGridPopup(R.layout.calc_popup, CALC_IDS, m_grid, m_largeScreen, false);
                    TextView text = (TextView)m_popup.getContentView().findViewById(R.id.calc_text);
                    text.setText(m_calc.toString());
                    break;

                case R.id.tables_button:
                    makeGridPopup(R.layout.tables_popup, TABLES_IDS, m_grid, m_largeScreen, false);
                    break;

                case R.id.clear_button: {
                    // On an emulator the advert view is hidden whenever Clear is pressed.
                    if(GameState.isRunningEmulator()) {
                        View advert = findViewById(R.id.adView);
                        if(advert != null) {
                            advert.setVisibility(View.GONE);
                        }
                    }
                    // One listener serves both buttons; only Yes clears the cells.
                    DialogInterface.OnClickListener alertListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface alertDialog, int button) {
                            if(button == DialogInterface.BUTTON_POSITIVE) {
                                clearCells();
                            }
                        }
                    };
                    new AlertDialog.Builder(PuzzleActivity.this)
                                  .setIcon(R.drawable.warning)
                                  .setTitle("Clear Puzzle?")
                                  .setMessage("This will delete all the" + '\n' + "numbers and start again!")
                                  .setPositiveButton("Yes", alertListener)
                                  .setNegativeButton("No", alertListener)
                                  .show();
                    break;
                    }

                case R.id.hint_button:
                    // Opens the store directly; this case is reached only when billing is enabled,
                    // since the button gets no listener otherwise.
                    showStore();
                    break;

                case R.id.help_button:
                    makeGridPopup(R.layout.help_popup, HELP_IDS, m_grid, m_largeScreen, false);
                    break;
            }
        }
    }


    /**
     * Draws each rule as a text row, red when its state is BAD and white otherwise.
     */
    private class RuleAdapter extends ArrayAdapter<Rule> {

        int m_layoutId;
        Context m_context = null;
        List<Rule> m_list = null;

        public RuleAdapter(Context context, int layoutId, List<Rule> list) {
            super(context, layoutId, list);
            m_layoutId = layoutId;
            m_context = context;
            m_list = list;
        }

        @Override
        public View getView(int index, View row, ViewGroup parent) {
            // Recycled rows are reused as given; only text size, text and background are reset.
            if(row == null) {
                LayoutInflater inflater = (LayoutInflater)(m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                row = inflater.inflate(m_layoutId, parent, false);
            }
            Rule rule = m_list.get(index);
            TextView text = (TextView)row.findViewById(R.id.rule_text);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, m_largeScreen ? 24 : 18);
            text.setText(rule.toString());
            int back = (rule.getState() == Rule.State.BAD) ? Color.RED : Color.WHITE;
            text.setBackgroundColor(back);
            return row;
        }
    }


    /**
     * Child 0 is the background panel and children 1 onward are the cells in row-major order, so
     * getCell adds one to the index.
     */
    public class GridView extends ViewGroup {

        private int m_numCols;
        private int m_numRows;
        private int m_bgPadding;
        private int m_cellSize;
        private Context m_context = null;

        public GridView(Context context, Puzzle puzzle) {
            super(context);
            m_context = context;
            // Sizes come from the activity's m_puzzle field, not the puzzle argument.
            m_numCols = m_puzzle.getNumCols();
            m_numRows = m_puzzle.getNumRows();
            // 8dp border drawn around the cells by the background view.
            m_bgPadding = (int)(8.0f * m_metrics.density);

            // Background
            View bg = new View(m_context);
            bg.setBackgroundResource(R.drawable.game_button);
            this.addView(bg);
            
            for(int i=0; i<m_numCols*m_numRows; i++) {
                boolean block;
                if(m_puzzle.getCell(i).getValue() == Puzzle.Cell.BLOCK) {
                    block = true;
                }
                else {
                    block = false;
                }
                // Cells whose id is 0 or less show no identifying number.
                CellView cell = new CellView(m_context, block, m_puzzle.getCell(i).getId());
                if(!block) {
                    // Non-block cells start empty; saved values are applied later through loadStr.
                    m_puzzle.getCell(i).setValue(Puzzle.Cell.EMPTY);
                    cell.setTag("G" + i);
                    cell.setOnTouchListener(PuzzleActivity.this);
                }
                this.addView(cell);
            }
        }


        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Takes the full size offered by the parent and fits square cells inside it.
            int width = MeasureSpec.getSize(widthSpec);
            int height = MeasureSpec.getSize(heightSpec);
            setMeasuredDimension(width, height);

            float unused = 24 * m_metrics.density;
            // Example: 1080x1000 pixels at density 3 leaves 72 pixels unused; a 9x9 grid gets
            // min(1008/9, 928/9), about 103 pixels per cell.
            m_cellSize = (int)Math.min((width-unused)/m_numCols, (height-unused)/m_numRows);

            // The background covers all cells plus the border on each side: 9*103 + 2*24 = 975
            // pixels.
            widthSpec = MeasureSpec.makeMeasureSpec(m_numCols * m_cellSize + m_bgPadding*2, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(m_numRows * m_cellSize + m_bgPadding*2, MeasureSpec.EXACTLY);
            getChildAt(0).measure(widthSpec, heightSpec);
            widthSpec = MeasureSpec.makeMeasureSpec(m_cellSize, MeasureSpec.EXACTLY);
            heightSpec = MeasureSpec.makeMeasureSpec(m_cellSize, MeasureSpec.EXACTLY);
            for(int i=0; i<m_numCols*m_numRows; i++) {
                CellView cell = getCell(i);
                cell.setCellSize(m_cellSize);
                cell.measure(widthSpec, heightSpec);
            }
        }


        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int w = right - left;
            int h = bottom - top;
            // Centres the cell block: (1080 - 927)/2 = 76, moved 24 pixels out for the border,
            // gives 52.
            int bgLeft = ((w-m_numCols*m_cellSize)/2) - m_bgPadding;
            int bgTop = ((h-m_numRows*m_cellSize)/2) - m_bgPadding;
            getChildAt(0).layout(bgLeft, bgTop, bgLeft+m_numCols*m_cellSize+m_bgPadding*2, bgTop+m_numRows*m_cellSize+m_bgPadding*2);
            for(int i=0; i<m_numCols*m_numRows; i++) {
                // Row-major placement: with 9 columns, cell 10 sits in column 1, row 1.
                int cellLeft = (w-m_numCols*m_cellSize)/2 + (i%m_numCols) * m_cellSize;
                int cellTop = (h-m_numRows*m_cellSize)/2 + (i/m_numCols) * m_cellSize;
                CellView cell = getCell(i);
                cell.layout(cellLeft, cellTop, cellLeft+m_cellSize, cellTop+m_cellSize);
            }
            invalidate();
        }


        public CellView getCell(int n) {
            // Offset by one because child 0 is the background view.
            return (CellView)this.getChildAt(n+1);
        }


        /**
         * Counts cells where a hint was paid for, whether or not the answer is still shown.
         */
        public int countHints() {
            int count = 0;
            for(int r=0; r<m_numCols*m_numRows; r++) {
                if(getCell(r).getHintUsed()) {
                    count++;
                }
            }
            return count;
        }


        /**
         * Reads one character per non-block cell, using the same test as saveStr so characters
         * line up with the same cells; if data runs out, remaining cells keep their current
         * values.
         */
        public void loadStr(String data) {
            int d = 0;
            for(int n=0; n<m_numCols*m_numRows; n++) {
                if(m_puzzle.getCell(n).getValue() > Puzzle.Cell.BLOCK) {
                    if(d>=data.length()) {
                        break;
                    }
                    // Decoding: 'G' gives 6, no hint bit, value 5; 'A' gives -1 (blank); a
                    // character with bit 0x10 marks a paid hint, and the cell then shows its
                    // answer regardless of the low bits.
                    int c = data.charAt(d++) - 'A';
                    CellView cell = getCell(n);
                    cell.setHintUsed((c&0x10)!=0);
                    cell.setHintShow(false);
                    int value = (c&0x0F) - 1;
                    if(cell.getHintUsed()) {
                        value = m_puzzle.getCell(n).getAns();
                        cell.setHintShow(true); // do not allow cell reselection while showing hint
                    }
                    m_puzzle.getCell(n).setValue(value);
                    cell.setValue(value);
                }
            }
        }


        /**
         * Encodes each non-block cell as one character: value plus one (blank becomes 0), with
         * 0x10 added for a paid hint, offset from 'A'. Digit 5 with no hint is 'G'.
         */
        public String saveStr() {
            StringBuilder sb = new StringBuilder();
            for(int n=0; n<m_numCols*m_numRows; n++) {
                int value = m_puzzle.getCell(n).getValue();
                if(value > Puzzle.Cell.BLOCK) {
                    CellView cell = getCell(n);
                    if(cell.getHintShow()) {
                        // A shown hint is stored as 10, so it becomes 11 plus the hint flag;
                        // loadStr restores the answer from the puzzle rather than from these bits.
                        value = 10; // marker for a shown hint
                    }
                    // +1 so that blank is 0
                    value++;
                    // +0x10 for hint used flag
                    if(cell.getHintUsed()) {
                        value |= 0x10;
                    }
                    // +'A' so that each cell is stored as one character
                    value += 'A';
                    sb.append((char)value);
                }
            }
            return sb.toString();
        }
    }


    /**
     * One grid square: a block, or a free cell with an optional identifying number at the top and
     * a centred digit.
     */
    public class CellView extends FrameLayout {

        private TextView m_idView = null;
        private TextView m_textView = null;
        private boolean m_hintUsed = false;
        private boolean m_hintShow = false;
        private boolean m_block = false;
        private boolean m_selected = false;

        public CellView(Context context, boolean block, int number) {
            super(context);

            m_block = block;
            setBack();
            if(!block) {
                if(number > 0) {
                    m_idView = new TextView(context);
                    m_idView.setText(String.valueOf(number));
                    m_idView.setTextColor(ID_DIGIT_COLOR);
                    LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.TOP;
                    // Density is cast to int before multiplying, so at density 2.75 the left
                    // margin is 6 pixels.
                    layoutParams.setMargins((int)m_metrics.density*3, 0, 0, 0);
                    addView(m_idView, layoutParams);
                }
                m_textView = new TextView(context);
                addView(m_textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        }

        /**
         * Background priority is block, then selected, then hint used, then plain; the digit takes
         * a separate colour while a hint answer is shown.
         */
        private void setBack() {
            if(m_block) {
                setBackgroundResource(R.drawable.cell_block);
            }
            else {
                if(m_selected) {
                    setBackgroundResource(R.drawable.cell_select);
                }
                else if(m_hintUsed) {
                    setBackgroundResource(R.drawable.cell_hint);
                }
                else {
                    setBackgroundResource(R.drawable.cell_space);
                }
            }
            if(m_textView != null) {
                int color = m_hintShow ? Color.parseColor("#000099") : Color.BLACK;
                m_textView.setTextColor(color);
            }
        }

        /**
         * Text scales with the cell: a 103-pixel cell gets a 25-pixel identifying number and a
         * 68-pixel digit.
         */
        public void setCellSize(int cellSize) {
            if(m_idView != null) {
                m_idView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellSize/4);
            }
            if(m_textView != null) {
                m_textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellSize*2/3);
            }
        }

        public void setValue(int value) {
            if(m_textView != null) {
                // Only 0 to 9 are drawn; EMPTY and any other value show as blank.
                String display = (value>=0 && value<=9) ? String.valueOf(value) : "";
                m_textView.setText(display);
            }
        }

        public void setHintUsed(boolean value) {
            // Each flag setter redraws the background so the look always follows the current
            // flags.
            m_hintUsed = value;
            setBack();
        }

        public boolean getHintUsed() {
            return m_hintUsed;
        }

        public void setHintShow(boolean value) {
            m_hintShow = value;
            setBack();
        }

        public boolean getHintShow() {
            return m_hintShow;
        }

        @Override
        public void setSelected(boolean value) {
            // Stores the highlight flag and redraws the background.
            m_selected = value;
            setBack();
        }
    }
}

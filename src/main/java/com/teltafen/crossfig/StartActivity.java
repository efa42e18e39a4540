/*
 * Lists the level names read by PuzzleFactory and starts ChooseActivity with the tapped row's
 * position as the level index.
 */
package com.teltafen.crossfig;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The start menu: one line per level, opening the chooser for the level chosen.
 */
public class StartActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> names = new ArrayList<String>();
        // A new PuzzleFactory reads and parses the whole puzzle file just to get the names, in
        // file order.
        for (PuzzleFactory.Group group : new PuzzleFactory(this).getGroups())
            names.add(group.getName());
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        Intent intent = new Intent(this, ChooseActivity.class);
        // The list position equals the level's index in getGroups, because the names were added in
        // that order.
        intent.putExtra("group", position);
        startActivity(intent);
    }
}

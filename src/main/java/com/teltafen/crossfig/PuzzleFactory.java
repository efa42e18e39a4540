/*
 * Parses the raw puzzle file once, in the constructor, into levels and per-puzzle line lists, then
 * builds fresh Puzzle objects from those lines on demand. Each level records the numbers of its
 * puzzles, and those numbers are indexes into the shared line lists, so getGroups and getPuzzle
 * agree on numbering. Drawables are looked up by the same number in a fixed table.
 */
package com.teltafen.crossfig;

import android.content.Context;

import com.teltafen.crossfig.model.Puzzle;
import com.teltafen.crossfig.model.Rule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the puzzles from res/raw/puzzles.txt. A "[name]" line starts a level. Each puzzle is its
 * answer grid in Puzzle.load's format followed by one clue per line, and a blank line ends it.
 * Puzzles are numbered from 0 in file order.
 */
public class PuzzleFactory {

    /**
     * Indexed directly by puzzle number, so only numbers 0 to 5 have a picture, and a larger
     * number throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] DRAW_IDS = {
        R.drawable.puzzle_0,
        R.drawable.puzzle_1,
        R.drawable.puzzle_2,
        R.drawable.puzzle_3,
        R.drawable.puzzle_4,
        R.drawable.puzzle_5
        };

    public static class Group {
        private String m_name;
        private List<Integer> m_puzzleNums = new ArrayList<Integer>();

        public Group(String name) {
            m_name = name;
        }

        public String getName() {
            return m_name;
        }

        public List<Integer> getPuzzleNums() {
            return m_puzzleNums;
        }
    }

    private List<Group> m_groups = new ArrayList<Group>();
    private List<List<String>> m_puzzles = new ArrayList<List<String>>();   // grid, then clues

    public PuzzleFactory(Context context) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.puzzles), "UTF-8"));
            List<String> puzzle = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("[")) {
                    // Drops the first and last characters, so "[Easy]" becomes the level name
                    // "Easy".
                    m_groups.add(new Group(line.substring(1, line.length() - 1)));
                    // Closing any open puzzle makes the next non-blank line start a new one
                    // instead of extending the old one.
                    puzzle = null;
                }
                else if (line.length() == 0) {
                    puzzle = null;
                }
                else if (puzzle == null) {
                    puzzle = new ArrayList<String>();
                    puzzle.add(line);
                    // The number recorded is m_puzzles.size() before the add, which is the index
                    // this puzzle takes. A puzzle line before any level header would make
                    // m_groups.get(-1) throw.
                    m_groups.get(m_groups.size() - 1).getPuzzleNums().add(m_puzzles.size());
                    m_puzzles.add(puzzle);
                }
                else {
                    puzzle.add(line);
                }
            }
            reader.close();
        }
        catch (IOException e) {
            // A failed read ends construction with an unchecked exception rather than leaving a
            // partly filled factory.
            throw new RuntimeException(e);
        }
    }

    public List<Group> getGroups() {
        return m_groups;
    }

    // A new Puzzle at each call, holding its answers
    public Puzzle getPuzzle(int num) {
        List<String> lines = m_puzzles.get(num);
        Puzzle puzzle = new Puzzle();
        // Index 0 of the list holds the grid, and every later entry holds one clue.
        puzzle.load(lines.get(0));
        for (int i = 1; i < lines.size(); i++) {
            puzzle.getRules().add(Rule.parse(lines.get(i)));
        }
        return puzzle;
    }

    public static int getDrawId(int num) {
        return DRAW_IDS[num];
    }
}

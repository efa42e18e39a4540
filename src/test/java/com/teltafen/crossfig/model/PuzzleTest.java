/*
 * Loads compact grid strings into Puzzle and checks the round trip through save, how entries get
 * ids and links, and how getValue reads a number from an across entry, a down entry or a constant.
 */
package com.teltafen.crossfig.model;

import static org.junit.Assert.*;

import com.teltafen.crossfig.model.Puzzle.Cell;

import org.junit.Test;

public class PuzzleTest {

    /**
     * The rows give the entries 1A 169, 1D 121, 2D 961 and 3A 151.
     */
    private static final String GRID = "BDDDILEAIDHD";    // 169 / 2#6 / 151

    private static Puzzle load(String data) {
        Puzzle puzzle = new Puzzle();
        puzzle.load(data);
        return puzzle;
    }

    @Test
    public void loadThenSaveGivesTheDataBack() {
        Puzzle puzzle = load(GRID);
        assertEquals(3, puzzle.getNumCols());
        assertEquals(3, puzzle.getNumRows());
        assertEquals(Cell.BLOCK, puzzle.getCell(4).getValue());
        assertEquals(6, puzzle.getCell(1).getAns());
        assertEquals(GRID, puzzle.save());
    }

    @Test
    public void entryStartsGetIdsInRowOrder() {
        Puzzle puzzle = load(GRID);
        // Only cells that start an entry get an id, counted in row order; cell 3 lies in 1D and
        // has a block to its right, so it starts nothing and keeps -1.
        int[] ids = {1, -1, 2, -1, -1, -1, 3, -1, -1};
        for (int i = 0; i < ids.length; i++)
            assertEquals("cell " + i, ids[i], puzzle.getCell(i).getId());
        assertTrue(puzzle.getCell(0).isLink(Cell.Link.ACROSS));
        assertTrue(puzzle.getCell(0).isLink(Cell.Link.DOWN));
        assertTrue(puzzle.getCell(2).isLink(Cell.Link.DOWN));
        assertFalse(puzzle.getCell(2).isLink(Cell.Link.ACROSS));
        assertTrue(puzzle.getCell(6).isLink(Cell.Link.ACROSS));
        assertFalse(puzzle.getCell(6).isLink(Cell.Link.DOWN));
        assertFalse(puzzle.getCell(1).isLink(Cell.Link.BOTTOM));
    }

    @Test
    public void valuesAreReadAcrossDownAndAsConstants() {
        Puzzle puzzle = load(GRID);
        assertEquals(169, puzzle.getValue("1A"));
        assertEquals(121, puzzle.getValue("1D"));
        assertEquals(961, puzzle.getValue("2D"));
        assertEquals(151, puzzle.getValue("3A"));
        assertEquals(42, puzzle.getValue("42C"));
        assertEquals(Cell.BLOCK, puzzle.getValue("2A"));    // a run of one cell
        assertEquals(Cell.BLOCK, puzzle.getValue("4A"));    // no such id
        assertEquals(Cell.BLOCK, puzzle.getValue("1X"));
        assertEquals(Cell.BLOCK, puzzle.getValue("A1"));

        // Cell 3 is the middle of 1D, so one empty cell is enough to make the whole entry empty.
        puzzle.getCell(3).setValue(Cell.EMPTY);
        assertEquals(Cell.EMPTY, puzzle.getValue("1D"));
        puzzle.getCell(0).setValue(0);
        assertEquals(Cell.EMPTY, puzzle.getValue("1A"));   // a leading 0 reads as empty
    }

    @Test
    public void anIsolatedCellIsASingleDigitEntry() {
        // The 5 has blocks to its right and below, yet it still gets id 1 and reads as both 1A and
        // 1D.
        Puzzle puzzle = load("BCCHAAF");    // 5# / #3
        assertEquals(1, puzzle.getCell(0).getId());
        assertEquals(2, puzzle.getCell(3).getId());
        assertEquals(5, puzzle.getValue("1A"));
        assertEquals(5, puzzle.getValue("1D"));
        assertEquals(3, puzzle.getValue("2A"));
    }
}

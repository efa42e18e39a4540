/*
 * Turns clue text into a Rule with Rule.parse, checks it against a puzzle and reads the resulting
 * State, covering each kind of rule with one case that holds and one that fails. Most cases use
 * row, which builds a one-row puzzle so that 1A is the given digits; the rest use the fixed three
 * by three grids.
 */
package com.teltafen.crossfig.model;

import static org.junit.Assert.*;

import com.teltafen.crossfig.model.Rule.State;

import org.junit.Test;

public class RuleTest {

    // A one-row puzzle whose only entry, 1A, holds the digits given
    private static Puzzle row(String digits) {
        // Each digit d becomes the letter 'C' + d, and the length goes in as 'A' + length, so
        // "169" gives "BDBDIL".
        StringBuilder data = new StringBuilder("B").append((char)('A' + digits.length())).append('B');
        for (char c : digits.toCharArray())
            data.append((char)(c - '0' + 'C'));
        return grid(data.toString());
    }

    private static Puzzle grid(String data) {
        Puzzle puzzle = new Puzzle();
        puzzle.load(data);
        return puzzle;
    }

    private static final String GRID = "BDDDILEAIDHD";        // 169 / 2#6 / 151: 1A 169, 1D 121, 2D 961, 3A 151
    private static final String SAME_GRID = "BDDDEDEAEDED";   // 121 in every entry

    /**
     * parse gives null for text it does not recognise, so only recognised clues may be passed
     * here; check must run before getState.
     */
    private static State check(String clue, Puzzle puzzle) {
        Rule rule = Rule.parse(clue);
        rule.check(puzzle);
        return rule.getState();
    }

    private static State check(String clue, String digits) {
        return check(clue, row(digits));
    }

    @Test
    public void parseGivesEachKindAndNullForOtherText() {
        // Each row holds the clue text, the expected class and the expected toString, which
        // upper-cases ids and shows x as a multiplication sign; the saved form must then load back
        // to the same save string and text.
        String[][] clues = {
            {"12A = 3d x 4 + 5", "ExprRule", "12A = 3D \u00d7 4 + 5"},
            {"4A = 3 squared", "TableRule", "4A = 3 squared"},
            {"4a is a prime number", "TableRule", "4A is a prime number"},
            {"No digit occurs more than 3 times", "CellsRule", "No digit occurs more than 3 times"},
            {"4A digits decrease by 2", "DigitsRule", "4A digits decrease by 2"},
            {"3 different numbers used", "AllNumRule", "3 different numbers used"},
            {"1A is larger than 2D", "NumberRule", "1A is larger than 2D"},
            {"1A,2D contains 6 different digits", "DiffDigRule", "1A,2D contains 6 different digits"},
        };
        for (String[] clue : clues) {
            Rule rule = Rule.parse(clue[0]);
            assertEquals(clue[1], rule.getClass().getSimpleName());
            assertEquals(clue[2], rule.toString());
            Rule loaded = Rule.load(rule.save());
            assertEquals(rule.save(), loaded.save());
            assertEquals(clue[2], loaded.toString());
        }
        assertNull(Rule.parse("The grid is pretty"));
        assertNull(Rule.load("Z"));
        assertNull(Rule.load("ZB1A"));
    }

    @Test
    public void exprRule() {
        // 12 × 11 + 37 = 169, while 12 × 11 + 36 = 168.
        assertEquals(State.GOOD, check("1A = 12 x 11 + 37", "169"));
        assertEquals(State.BAD, check("1A = 12 x 11 + 36", "169"));
        // 1D is 121, and 121 + 48 = 169.
        assertEquals(State.GOOD, check("1A = 1D + 48", grid(GRID)));
        assertEquals(State.BAD, check("1A = 2D", grid(GRID)));
    }

    @Test
    public void tableRule() {
        assertEquals(State.GOOD, check("1A is a prime number", "151"));
        assertEquals(State.BAD, check("1A is a cubic number", "151"));
        assertEquals(State.GOOD, check("1A = 13 squared", "169"));
        assertEquals(State.BAD, check("1A = 12 squared", "169"));
        assertEquals(State.GOOD, check("1A = 5 cubed", "125"));
        // 40 squared is 1600, which the rule still accepts; 40 cubed is 64000.
        assertEquals(State.GOOD, check("1A = 40 squared", "1600"));   // past the table
        assertEquals(State.BAD, check("1A = 40 cubed", "1600"));
    }

    @Test
    public void cellsRule() {
        assertEquals(State.GOOD, check("No number starts with 0", grid(GRID)));
        Puzzle zero = grid(GRID);
        // Cell 6 starts 3A, so a 0 there gives a number that starts with 0.
        zero.getCell(6).setValue(0);
        assertEquals(State.BAD, check("No number starts with 0", zero));
        // The grid's digits 1, 6, 9, 2, 6, 1, 5, 1 use 1 three times, so a limit of 2 fails and a
        // limit of 3 holds.
        assertEquals(State.BAD, check("No digit occurs more than 2 times", grid(GRID)));
        assertEquals(State.GOOD, check("No digit occurs more than 3 times", grid(GRID)));
        assertEquals(State.GOOD, check("All digits are odd", "1357"));
        assertEquals(State.BAD, check("All digits are odd", "1356"));
        assertEquals(State.GOOD, check("All digits are even", "2468"));
    }

    @Test
    public void digitsRule() {
        String[][] cases = {
            // clue, digits that keep it, digits that break it
            {"1A has all the same digits", "777", "778"},
            {"1A digits increase by 2", "1357", "1358"},
            {"1A digits decrease by 3", "963", "964"},
            {"1A has reverse digits of 321", "123", "124"},
            {"1A has symmetric digits", "12321", "12322"},
            {"1A digits sum up to 10", "127", "128"},
            {"1A has only odd digits", "135", "145"},
            {"1A has only even digits", "246", "247"},
        };
        for (String[] c : cases) {
            // The clue is the assertion message, so a failure names the case.
            assertEquals(c[0], State.GOOD, check(c[0], c[1]));
            assertEquals(c[0], State.BAD, check(c[0], c[2]));
        }
        // The digits must rise in order, so a run that falls by 2 breaks "increase by 2", and one
        // that rises by 2 breaks "decrease by 2".
        assertEquals(State.BAD, check("1A digits increase by 2", "7531"));
        assertEquals(State.BAD, check("1A digits decrease by 2", "1357"));
    }

    @Test
    public void allNumRule() {
        // GRID's numbers are 169, 121, 961 and 151; 151 is not a square, while SAME_GRID's 121 is
        // 11 squared.
        assertEquals(State.BAD, check("All numbers are squares", grid(GRID)));
        assertEquals(State.GOOD, check("All numbers are squares", grid(SAME_GRID)));
        assertEquals(State.GOOD, check("All numbers are different", grid(GRID)));
        assertEquals(State.BAD, check("All numbers are different", grid(SAME_GRID)));
        // The count must match exactly: GRID has 4 distinct numbers, so 3 fails.
        assertEquals(State.GOOD, check("4 different numbers used", grid(GRID)));
        assertEquals(State.BAD, check("3 different numbers used", grid(GRID)));
        // SAME_GRID uses 121 in all four entries, so a limit of 3 fails and a limit of 4 holds.
        assertEquals(State.BAD, check("No number used more than 3 times", grid(SAME_GRID)));
        assertEquals(State.GOOD, check("No number used more than 4 times", grid(SAME_GRID)));
    }

    @Test
    public void numberRule() {
        assertEquals(State.GOOD, check("1A is a multiple of 13", "169"));
        assertEquals(State.BAD, check("1A is a multiple of 12", "169"));
        // The comparison is strict, so 169 is not larger than 169.
        assertEquals(State.GOOD, check("1A is larger than 168", "169"));
        assertEquals(State.BAD, check("1A is larger than 169", "169"));
        assertEquals(State.GOOD, check("1A + 31 = 200", "169"));
        assertEquals(State.BAD, check("1A + 30 = 200", "169"));
        assertEquals(State.GOOD, check("1A = 100 + 60 + 9", "169"));
        assertEquals(State.BAD, check("1A = 100 + 60 + 8", "169"));
    }

    @Test
    public void diffDigRule() {
        // 1A gives 1, 2, 3, 4 and the constant 54 adds 5, making five different digits; 56 adds 5
        // and 6, making six, so the count must be exact.
        assertEquals(State.GOOD, check("1A,54 contains 5 different digits", "1234"));
        assertEquals(State.BAD, check("1A,56 contains 5 different digits", "1234"));
        // 169 and 121 use only 1, 6, 9 and 2, which is four different digits.
        assertEquals(State.BAD, check("1A,1D contains 6 different digits", grid(GRID)));
    }

    @Test
    public void unknownIdIsBad() {
        // A one-row puzzle has no 9A, and the rule comes out BAD rather than throwing.
        assertEquals(State.BAD, check("9A is a square number", "169"));
    }
}

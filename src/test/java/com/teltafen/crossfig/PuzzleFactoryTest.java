/*
 * Loads every puzzle from the real resource file. It checks that numbering runs from 0 without
 * gaps across levels, that each level has at least three puzzles, and that each puzzle has a
 * picture and a fresh object per call. It also checks that each answer satisfies every clue while
 * changing any single answer digit breaks at least one, and it counts two levels and seven rule
 * classes in use.
 */
package com.teltafen.crossfig;

import static org.junit.Assert.*;

import com.teltafen.crossfig.model.Puzzle;
import com.teltafen.crossfig.model.Rule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PuzzleFactoryTest {

    private static boolean allGood(Puzzle puzzle) {
        // Checks every rule even after one fails, because check updates each rule's state.
        boolean good = true;
        for (Rule rule : puzzle.getRules()) {
            rule.check(puzzle);
            good &= rule.getState() == Rule.State.GOOD;
        }
        return good;
    }

    @Test
    public void everyPuzzleKeepsItsRulesWithItsAnswerAndNoWrongDigit() {
        PuzzleFactory factory = new PuzzleFactory(RuntimeEnvironment.getApplication());
        Set<Class<?>> kinds = new HashSet<Class<?>>();
        int count = 0;
        for (PuzzleFactory.Group group : factory.getGroups()) {
            assertTrue(group.getPuzzleNums().size() >= 3);
            for (int num : group.getPuzzleNums()) {
                assertEquals(count++, num);
                Puzzle puzzle = factory.getPuzzle(num);
                assertNotSame(puzzle, factory.getPuzzle(num));
                assertTrue(RuntimeEnvironment.getApplication().getResources()
                           .getDrawable(PuzzleFactory.getDrawId(num)) != null);
                for (Rule rule : puzzle.getRules())
                    kinds.add(rule.getClass());
                assertTrue("puzzle " + num, allGood(puzzle));

                for (int n = 0; n < puzzle.getNumCols() * puzzle.getNumRows(); n++) {
                    Puzzle.Cell cell = puzzle.getCell(n);
                    int answer = cell.getValue();
                    // Cells with a negative value hold no answer digit and are skipped.
                    if (answer < 0)
                        continue;
                    // Adding 1 modulo 10 always gives a different digit, with 9 wrapping to 0. The
                    // answer is put back before the next cell is tried.
                    cell.setValue((answer + 1) % 10);
                    assertFalse("puzzle " + num + " cell " + n, allGood(puzzle));
                    cell.setValue(answer);
                }
            }
        }
        assertEquals(2, factory.getGroups().size());
        assertEquals(7, kinds.size());
    }
}

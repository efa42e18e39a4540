/*
 * Checks digit rules over every cell in the grid: no entry starts with 0, no digit occurs more
 * than N times, or all digits are odd or even. doCheck counts how often each digit 0 to 9 appears
 * in cells with a non-negative value, then tests those counts against the variant that doParse
 * stored.
 */
package com.teltafen.crossfig.model;

// Cell value tests
public class CellsRule extends Rule {

	@Override
	public String[] getSubFormats() {
		return new String[] {
				"'No' 'num'ber 'start's with '0'",
				"'No' 'dig'it occurs 'more' 'than' # times",
				"'All' 'dig'its are 'odd'",
				"'All' 'dig'its are 'even'"
		};
	}

	@Override
	public boolean doParse(String rule) {
		// The bare rule "0" also selects the no-leading-zero variant.
		if (rule.equals("0") || rule.matches("NONUM.*START.*0")) {
			m_ops = new String[1];
			m_ops[0] = "0C";
			return true;
		} else if (rule.matches("NODIG.*MORETHAN.*")) {
			String op = rule.replaceAll("\\D", "");
			if (op.length() == 0) {
				op = "2";
			}
			m_ops = new String[2];
			m_ops[0] = "1C";
			m_ops[1] = op + "C";
			return true;
		} else if (rule.matches("ALLDIG.*(?:ODD|EVEN)")) {
			m_ops = new String[2];
			m_ops[0] = "2C";
			// The stored parity is compared with i % 2, so 1 means odd and 0 means even.
			m_ops[1] = rule.contains("ODD") ? "1C" : "0C";
			return true;
		}
		return false;
	}

	@Override
	public State doCheck(Puzzle puzzle, int[] values) {
		int max = puzzle.getNumCols() * puzzle.getNumRows();
		int op1 = values[0];
		// Variant 0 stores no second operand, so values[1] is only read for the other variants.
		int op2 = op1 > 0 ? values[1] : 0;
		int[] digits = new int[10];
		int value;

		for (int i=0; i<max; i++) {
			Puzzle.Cell cell = puzzle.getCell(i);
			value = cell.getValue();

			if (value >= 0) {
				if (op1 == 0) {
					// No cell can start with 0
					if (cell.getValue() == 0 && (cell.isLink(Puzzle.Cell.Link.ACROSS) || cell.isLink(Puzzle.Cell.Link.DOWN))) {
						return State.BAD;
					}
				}
				// Indexing the 10-slot array assumes each cell value is a single digit 0 to 9.
				digits[value]++;
			}
		}

		// Check for bad permutations
		for (int i=0; i<10; i++) {
			// Example: with a cap of 2, three cells holding 5 give digits[5] = 3, which is BAD.
			// For "even", any 3 present gives 3 % 2 = 1 ≠ 0, which is BAD.
			if ((op1 == 1 && digits[i] > op2)
			|| (op1 == 2 && digits[i] > 0 && (i % 2) != op2)) {
				return State.BAD;
			}
		}
		return State.GOOD;
	}

	@Override
	public String toString() {
		String rval = "Unknown";
		int op1 = Integer.valueOf(formatOp(m_ops[0]));

		switch (op1) {
		case 0: rval = "No number starts with 0"; break;
		case 1: {
				int op2 = Integer.valueOf(formatOp(m_ops[1]));
				// A cap of 2 is shown as "twice".
				rval = "No digit occurs more than " + (op2 == 2 ? "twice" : op2 + " times");
			}
			break;
		case 2: rval = "All digits are " + (m_ops[1].equals("1C") ? "odd" : "even"); break;
		}
		return rval;
	}
}

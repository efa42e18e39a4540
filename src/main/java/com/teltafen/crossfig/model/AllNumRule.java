/*
 * Parses and checks rules that apply to every across and down entry in the grid: all entries are
 * squares, all differ, exactly N distinct numbers are used, or no number is repeated more than N
 * times. doParse picks a variant 0 to 3 and stores it in m_ops[0], plus a count in m_ops[1] for
 * variants 2 and 3. doCheck reads that variant as values[0]. It visits each cell that has an id
 * and a positive value, looks up the number of each entry that starts there, and tallies it in a
 * map.
 */
package com.teltafen.crossfig.model;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Rules applying to all numbers in the puzzle
public class AllNumRule extends Rule {

	@Override
	public String[] getSubFormats() {
		return  new String[] {
				"'All' 'num'bers are 'squ'ares",
				"'All' 'num'bers are 'diff'erent",
				"# 'diff'erent 'num'bers used,",
				"'No' 'num'ber used 'more' 'than' # times"
		};
	}

	@Override
	public boolean doParse(String rule) {
		// The patterns are tried in order, so a rule naming both SQU and DIFF after ALLNUM is
		// taken as the squares variant.
		Pattern p = Pattern.compile("ALLNUM.*SQU.*");
		if (p.matcher(rule).matches()) {
			m_ops = new String[1];
			m_ops[0] = "0C";
			return true;
		}
		p = Pattern.compile("ALLNUM.*DIFF.*");
		if (p.matcher(rule).matches()) {
			m_ops = new String[1];
			m_ops[0] = "1C";
			return true;
		}
		p = Pattern.compile("(\\d+[AD]?).*DIFF.*NUM.*");
		Matcher m = p.matcher(rule);
		if (m.matches()) {
			m_ops = new String[2];
			m_ops[0] = "2C";
			m_ops[1] = parseOp(m.group(1), "0C");
			return true;
		}
		if (rule.matches("NONUM.*MORETHAN.*")) {
			// All non-digits are stripped, so "NONUMMORETHAN3TIMES" gives "3". Text with no digits
			// falls back to 2.
			String val = rule.replaceAll("\\D", "");
			if (val.length() == 0) {
				val = "2";
			}
			m_ops = new String[2];
			m_ops[0] = "3C";
			m_ops[1] = val + "C";
			return true;
		}
		return false;
	}

	@Override
	public State doCheck(Puzzle puzzle, int[] values) {
		int op1 = values[0];
		HashMap<Integer, Integer> valMap = new HashMap<Integer, Integer>();
		int max = puzzle.getNumCols() * puzzle.getNumRows();
		int total;

		for (int i=0; i<max; i++) {
			Puzzle.Cell cell = puzzle.getCell(i);
			int id = cell.getId();
			int value;

			if (id > 0 && cell.getValue() > 0) {
				for (int dir=0; dir<2; dir++) {
					// Work out if this entry (and cell) are used
					boolean link = cell.isLink(dir == 1 ? Puzzle.Cell.Link.DOWN : Puzzle.Cell.Link.ACROSS);

					if (link) {
						// The entry key is the id followed by A or D, for example "7D" for the
						// down entry starting at cell 7.
						value = puzzle.getValue(String.valueOf(id) + (dir == 1 ? "D" : "A"));

						// Entries whose value is negative are skipped and not tallied.
						if (value >= 0) {
							if (op1 == 0) {
								// table of square numbers
								int[] squares = Tables.getTable(0);
								boolean valid = false;
								for (int j=0; j<squares.length; j++) {
									if (value == squares[j]) {
										valid = true;
									}
								}
								if (!valid) {
									return State.BAD;
								}
							}
							// Counts how often each number appears. Variant 1 fails on the second
							// occurrence; variant 3 with a cap of 2 fails on the third.
							total = 1;
							if (valMap.containsKey(value)) {
								total = valMap.get(value)+1;
							}
							valMap.put(value, total);

							if ( (op1 == 1 && total != 1)
							||   (op1 == 3 && total > values[1])) {
								return State.BAD;
							}
						}
					}
				}
			}
		}
		// Variant 2 can only be judged after every entry is tallied: the distinct count must equal
		// values[1] exactly, neither more nor fewer.
		if (op1 == 2 && !(valMap.keySet().size() == values[1]) ) {
			return State.BAD;
		}
		return State.GOOD;
	}

	@Override
	public String toString() {
		String rval = "Unknown";
		int op1 = Integer.valueOf(formatOp(m_ops[0]));

		switch (op1) {
		case 0: rval = "All numbers are squares"; break;
		case 1: rval = "All numbers are different"; break;
		case 2: rval = formatOp(m_ops[1]) + " different numbers used"; break;
		case 3: rval = "No number used more than "+formatOp(m_ops[1])+" times"; break;
		}
		return rval;
	}
}

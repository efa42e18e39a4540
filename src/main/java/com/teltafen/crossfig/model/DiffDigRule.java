/*
 * Checks that a list of entries or numbers contains exactly N different decimal digits. doParse
 * turns every number or entry reference before CONT into an operand and appends the expected count
 * as the last operand. doCheck tallies digits from all values except the last and compares the
 * number of distinct digits with that last value.
 */
package com.teltafen.crossfig.model;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Check for different digits in a set of numbers
public class DiffDigRule extends Rule {

	@Override
	public String[] getSubFormats() {
		return  new String[] {
				"#,# 'cont'ains # 'diff'erent digits",
				"#,#,# 'cont'ains # 'diff'erent digits",
				"#,#,#,# 'cont'ains # 'diff'erent digits"
		};
	}

	@Override
	public boolean doParse(String rule) {
		Pattern p = Pattern.compile("(\\d.*)CONT[A-Z]*(\\d+[AD]?).*DIFF.*");
		Matcher m = p.matcher(rule);

		if (m.matches()) {
			String nums = m.group(1);
			String diff = m.group(2);
			ArrayList<String> ops = new ArrayList<String>();
			// Example: "1A,2D,5ACONTAINS4DIFF" gives operands 1A, 2D, 5A and then 4.
			Matcher n = Pattern.compile("\\d+[AD]?").matcher(nums);
			
			while (n.find()) {
				ops.add(parseOp(n.group(0), null));
			}
			ops.add(parseOp(diff, null));
			m_ops = ops.toArray(new String[0]);
			return true;
		}
		return false;
	}

	@Override
	public State doCheck(Puzzle puzzle, int[] values) {
		int val;
		int[] diffs = new int[10];
		int count = 0;
		
		for (int i=0; i<m_ops.length-1; i++) {
			val = values[i];
			// Digits are peeled from the units end, so a value of 0 adds no digits. For example,
			// 120 and 31 yield the digits {0,1,2,3}, a count of 4.
			while (val > 0) {
				diffs[val % 10]++;
				val /= 10;
			}
		}
    	for (int i=0; i<10; i++) {
			// Each digit seen at least once across all the numbers counts once.
			if (diffs[i] > 0) {
				count++;
			}
    	}
   		return (count == values[m_ops.length-1]) ? State.GOOD : State.BAD;
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();

		for (int i=0; i<m_ops.length-1; i++) {
			if (i > 0) {
				str.append(",");
			}
			str.append(formatOp(m_ops[i]));
		}
		str.append(" contains ").append(formatOp(m_ops[m_ops.length-1])).append(" different digits");
		return str.toString();
	}
}

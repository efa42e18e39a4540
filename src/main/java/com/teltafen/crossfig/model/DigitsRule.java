/*
 * Checks patterns inside one number's digits: all the same, increasing or decreasing by a step,
 * the reverse of another value, a palindrome, a digit sum, or only odd or only even digits.
 * doParse stores the target in m_ops[0], the variant 0 to 7 in m_ops[1] and an optional second
 * operand in m_ops[2], which defaults to constant 0. doCheck peels digits from the units end,
 * comparing each digit with the one to its right, and builds the reversed number and the digit
 * total as it goes.
 */
package com.teltafen.crossfig.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Check for digits sets such as sequential, etc
public class DigitsRule extends Rule {

	@Override
	public String[] getSubFormats() {
		return new String[] {
				"# has all the 'same' 'dig'its",
				"# 'dig'its 'inc'rease by #",
				"# 'dig'its 'dec'rease by #",
				"# has 'rev'erse 'dig'its of #",
				"# has 'sym'metric 'dig'its",
				"# 'dig'its 'sum' up to #",
				"# has only 'odd' 'dig'its",
				"# has only 'even' 'dig'its"
		};
	}

	@Override
	public boolean doParse(String rule) {
		// Rules without DIG are rejected before the regex is tried.
		if (!rule.contains("DIG")) {
			return false;
		}
		Pattern p = Pattern.compile("(\\d+[AD]?).*(SAME|INC|DEC|REV|SYM|SUM|ODD|EVEN)\\D*(\\d+[AD]?)?.*");
		Matcher m = p.matcher(rule);
		if (m.matches()) {
			m_ops = new String[3];
			m_ops[0] = parseOp(m.group(1), null);
			m_ops[1] = m.group(2).equals("INC") ? "1C" : m.group(2).equals("DEC") ? "2C" :
					m.group(2).equals("REV") ? "3C" : m.group(2).equals("SYM") ? "4C" :
					m.group(2).equals("SUM") ? "5C" : m.group(2).equals("ODD") ? "6C" :
					m.group(2).equals("EVEN") ? "7C" : "0C";
			// The third group is optional. Variants such as SAME, SYM, ODD and EVEN usually omit
			// it, so the default is used.
			m_ops[2] = parseOp(m.group(3), "0C");
			return true;
		}
		return false;
	}

	@Override
	public State doCheck(Puzzle puzzle, int[] values) {
		int op1 = values[0];
		// Digits are read right to left, and lastDig starts as the units digit.
		int lastDig = op1 % 10;
		int sum, digit;
		op1 /= 10;
		int reverse = lastDig, total = lastDig;

		// The last digit is not examined inside the loop
		if ((values[1] == 6 && (lastDig % 2) != 1)
		||  (values[1] == 7 && (lastDig % 2) != 0)) {
			return State.BAD;
		}

		while (op1 > 0) {
			digit = op1 % 10;
			op1 /= 10;

			// Example: 123 gives reverse 3, then 32, then 321.
			reverse = (reverse * 10) + digit;
			total += digit;

			// Examine each sub-digit for validity
			switch (values[1]) {
			case 0: // SAME
				if (lastDig != digit) {
					return State.BAD;
				}
				break;
			case 1: // INC
				// Reading right to left, an increasing number must drop by exactly the step each
				// time. For 135 with step 2: 5, then 3 = 5 − 2, then 1 = 3 − 2, which is GOOD.
				if (lastDig <= digit) {
					return State.BAD;
				} else {
					// Validate increments
					sum = lastDig - values[2];
					if (sum != digit) {
						return State.BAD;
					}
				}
				break;
			case 2: // DEC
				if (lastDig >= digit) {
					return State.BAD;
				} else {
					// Validate decrements
					sum = lastDig + values[2];
					if (sum != digit) {
						return State.BAD;
					}
				}
				break;
			case 6: // ODD
				if ((digit % 2) != 1) {
					return State.BAD;
				}
				break;
			case 7: // EVEN
				if ((digit % 2) != 0) {
					return State.BAD;
				}
				break;
			}
			lastDig = digit;
		}
		// A single-digit number skips the loop, so SAME, INC and DEC pass for it, and its reverse
		// is itself.
		if (values[1] == 3 && reverse != values[2]) {
			return State.BAD;
		}
		// Symmetric means the number is a palindrome: for 121 the reverse is 121.
		if (values[1] == 4 && reverse != values[0]) {
			return State.BAD;
		}
		// Example: 472 gives a total of 2 + 7 + 4 = 13.
		if (values[1] == 5 && total != values[2]) {
			return State.BAD;
		}
		return State.GOOD;
	}

	@Override
	public String toString() {
		StringBuilder rval = new StringBuilder();
		rval.append(formatOp(m_ops[0]));
		rval.append(" ");

		switch (Integer.valueOf(formatOp(m_ops[1]))) {
		case 0: rval.append("has all the same digits"); break;
		case 1: rval.append("digits increase by ").append(formatOp(m_ops[2])); break;
		case 2: rval.append("digits decrease by ").append(formatOp(m_ops[2])); break;
		case 3: rval.append("has reverse digits of ").append(formatOp(m_ops[2])); break;
		case 4: rval.append("has symmetric digits"); break;
		case 5: rval.append("digits sum up to ").append(formatOp(m_ops[2])); break;
		case 6: rval.append("has only odd digits"); break;
		case 7: rval.append("has only even digits"); break;
		default: rval.append("unknown"); break;
		}
		return rval.toString();
	}
}

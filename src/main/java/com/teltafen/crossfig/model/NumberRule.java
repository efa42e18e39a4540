/*
 * Parses and checks four relations between entries: A is a multiple of B, A is larger than B, A +
 * B = C, and A = B + C + D. doParse stores the variant 0 to 3 in m_ops[0] and the operands after
 * it. doCheck switches on that variant, read as values[0].
 */
package com.teltafen.crossfig.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Various number checks such as multiples, larger than...
public class NumberRule extends Rule {

	@Override
	public String[] getSubFormats() {
		return new String[] {
				"# 'is' a 'mult'iple of #",
				"# is 'larg'er than #",
				"# '+' # '=' #",
				"# '=' # '+' # '+' #"
		};
	}
	
	@Override
	public boolean doParse(String rule) {
		// The first operand may be followed by IS or by =. The second operand must directly follow
		// the letters after MULT.
		Pattern p1 = Pattern.compile("(\\d+[AD]?)(?:IS|=).*MULT[A-Z]*(\\d+[AD]?)");
		Matcher m1 = p1.matcher(rule);
		if (m1.matches()) {
			m_ops = new String[3];
			m_ops[0] = "0C";
			m_ops[1] = parseOp(m1.group(1), null);
			m_ops[2] = parseOp(m1.group(2), null);
			return true;
		}
		p1 = Pattern.compile("(\\d+[AD]?).*LARG[A-Z]*(\\d+[AD]?)");
		m1 = p1.matcher(rule);
		if (m1.matches()) {
			m_ops = new String[3];
			m_ops[0] = "1C";
			m_ops[1] = parseOp(m1.group(1), null);
			m_ops[2] = parseOp(m1.group(2), null);
			return true;
		}
		// Each pattern must match the whole rule. "12A=3D+4+5" therefore fails the A + B = C
		// pattern and only matches the fourth one.
		p1 = Pattern.compile("(\\d+[AD]?)\\+(\\d+[AD]?)=(\\d+[AD]?)");
		m1 = p1.matcher(rule);
		if (m1.matches()) {
			m_ops = new String[4];
			m_ops[0] = "2C";
			m_ops[1] = parseOp(m1.group(1), null);
			m_ops[2] = parseOp(m1.group(2), null);
			m_ops[3] = parseOp(m1.group(3), null);
			return true;
		}
		p1 = Pattern.compile("(\\d+[AD]?)=(\\d+[AD]?)\\+(\\d+[AD]?)\\+(\\d+[AD]?)");
		m1 = p1.matcher(rule);
		if (m1.matches()) {
			m_ops = new String[5];
			m_ops[0] = "3C";
			m_ops[1] = parseOp(m1.group(1), null);
			m_ops[2] = parseOp(m1.group(2), null);
			m_ops[3] = parseOp(m1.group(3), null);
			m_ops[4] = parseOp(m1.group(4), null);
			return true;
		}
		return false;
	}

	@Override
	public State doCheck(Puzzle puzzle, int[] values) {
		switch (values[0]) {
		// Example: 24 and 6 give a remainder of 0, which is GOOD.
		case 0: return values[1] % values[2] == 0 ? State.GOOD : State.BAD;
		// The test is strict, so equal values are BAD.
		case 1: return values[1] > values[2] ? State.GOOD : State.BAD;
		case 2: return values[1] + values[2] == values[3] ? State.GOOD : State.BAD;
		case 3: return values[1] == values[2] + values[3] + values[4] ? State.GOOD : State.BAD;
		}
		// An unrecognised variant is treated as BAD.
		return State.BAD;
	}

	@Override
	public String toString() {
		String result = "Unknown";
		int op1 = Integer.valueOf(formatOp(m_ops[0]));

		switch (op1) {
		case 0: result = formatOp(m_ops[1]) + " is a multiple of " + formatOp(m_ops[2]); break;
		case 1: result = formatOp(m_ops[1]) + " is larger than " + formatOp(m_ops[2]); break;
		case 2: result = formatOp(m_ops[1]) + " + " + formatOp(m_ops[2]) + " = " + formatOp(m_ops[3]); break;
		case 3: result = formatOp(m_ops[1]) + " = " + formatOp(m_ops[2]) + " + " + 
			formatOp(m_ops[3]) + " + " + formatOp(m_ops[4]); break;
		}
		return result;
	}
}

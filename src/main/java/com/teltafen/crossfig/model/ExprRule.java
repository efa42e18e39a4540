/*
 * Parses and checks formulas of the form A = B × C + D, where the multiplier and the addend are
 * optional. doParse fills missing parts with constant 1 and constant 0 so that doCheck can always
 * evaluate values[0] == values[1] * values[2] + values[3]. toString leaves out those neutral
 * defaults.
 */
package com.teltafen.crossfig.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Generic formula rule such as A = B x C + D
public class ExprRule extends Rule {

	@Override
	public String[] getSubFormats() {
		return new String[] {
				"# '=' # '+' #",
				"# '=' # 'x' #",
				"# '=' # 'x' # '+' #"
		};
	}

	@Override
	public boolean doParse(String rule) {
		// Accepts *, × or X for multiplication. The whole string must match, so spaces are not
		// allowed.
		Pattern p = Pattern.compile("(\\d+[AD]?)=(\\d+[AD]?)(?:[*\u00d7X](\\d+[AD]?))?(?:[+](\\d+[AD]?))?");
		Matcher m1 = p.matcher(rule);
		if (m1.matches()) {
			m_ops = new String[4];
			m_ops[0] = parseOp(m1.group(1), null);
			m_ops[1] = parseOp(m1.group(2), null);
			// Example: "5A=3D+2" gives operands 5A, 3D, the default 1C and 2.
			m_ops[2] = parseOp(m1.group(3), "1C");
			m_ops[3] = parseOp(m1.group(4), "0C");
			return true;
		}
		return false;
	}

	@Override
	public State doCheck(Puzzle puzzle, int[] values) {
		// int arithmetic wraps on overflow, as Java defines.
		return values[0] == (values[1] * values[2]) + values[3] ? State.GOOD : State.BAD;
	}

	@Override
	public String toString() {
		StringBuilder rval = new StringBuilder();
		rval.append(formatOp(m_ops[0]));
		rval.append(" = ");
		rval.append(formatOp(m_ops[1]));
		if (!m_ops[2].equals("1C")) {
			rval.append(" \u00d7 ");
			rval.append(formatOp(m_ops[2]));
		}
		if (!m_ops[3].equals("0C")) {
			rval.append(" + ").append(formatOp(m_ops[3]));
		}
		return rval.toString();
	}
}

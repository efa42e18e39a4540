/*
 * Drives Calculator through its action method, turning each character of a key string into its
 * index in KEYS, then checks the displayed expression, the history, and saving and reloading.
 */
package com.teltafen.crossfig;

import static org.junit.Assert.*;

import org.junit.Test;

public class CalculatorTest {
    /**
     * A key's position is its action code: 0 to 9 are digits, 10 is backspace, 11 is equals and 12
     * to 15 are the four operators.
     */
    private static final String KEYS = "0123456789_=+-*/";

    private static Calculator type(Calculator calc, String keys) {
        for (char key : keys.toCharArray())
            calc.action(KEYS.indexOf(key));
        return calc;
    }

    private static String result(String keys) {
        return type(new Calculator(), keys).toString();
    }

    @Test
    public void multiplyAndDivideGoFirst() {
        // Precedence trace: 6/3 is 2, times 2 is 4, and 20-4 is 16.
        assertEquals("20-6\u00F73\u00D72=16", result("20-6/3*2="));
        assertEquals("7\u00F72=3.5", result("7/2="));
    }

    @Test
    public void keysEditTheExpression() {
        assertEquals("2-", result("2+-"));             // an operator replaces the one before
        assertEquals("1", result("12_"));               // backspace
        assertEquals("5", result("+5"));                // no leading operator
        assertEquals("9", result("2+3=9"));             // a key after = starts afresh
        assertEquals("0\u00F70=ERR", result("0/0="));
    }

    @Test
    public void historyKeepsTheNewestTwentyAndIsSaved() {
        Calculator calc = new Calculator();
        for (int i = 1; i <= 21; i++)
            type(calc, i + "+1=");
        String[] history = calc.getHistory().split("\n");
        // Twenty-one sums go in but only 20 stay, newest first, so 1+1=2 is the one dropped.
        assertEquals(20, history.length);
        assertEquals("21+1=22", history[0]);
        assertEquals("2+1=3", history[19]);

        type(calc, "6*7");
        Calculator loaded = new Calculator();
        loaded.loadStr(calc.saveStr());
        assertEquals("6\u00D77", loaded.toString());
        assertEquals(calc.getHistory(), loaded.getHistory());
    }
}

/*
 * Keeps a calculator's current expression as a string of digits and operator characters, built one
 * key at a time by action, plus a newest-first history of finished calculations. Pressing '='
 * makes compute split the expression into number/operator pairs and fold them in two passes:
 * multiply and divide first, then add and subtract, each left to right. saveStr and loadStr
 * flatten and restore both pieces of state as one colon-separated string.
 */
package com.teltafen.crossfig;

import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Calculator {
    private static final int MAX_HIST = 20;
    /**
     * action receives key indexes into this string; '_' erases the last character and 'T' does
     * nothing.
     */
    private static final String ACTIONS = "0123456789_=+-*/T";
    /**
     * Once the expression reaches this length, only '=' and '_' are accepted.
     */
    private static final int MAX_EXPR_LEN = 30;

    /**
     * Holds one number and the operator typed after it; compute merges neighbouring pairs in
     * place.
     */
    private class OpPair {
        private double m_num;
        private char m_op;
        
        public OpPair(double num, char op) {
            m_num = num;
            m_op = op;
        }
        
        public double getNum() {
            return m_num;
        }
        
        public void setNum(double num) {
            m_num = num;
        }
        
        public char getOp() {
            return m_op;
        }
        
        public void setOp(char op) {
            m_op = op;
        }
    }
    
    private StringBuilder m_builder = new StringBuilder();
    private ArrayList<String> m_history = new ArrayList<String>();
    
    /**
     * The first colon-separated part becomes the current expression, and the remaining parts
     * become history entries in their stored order.
     */
    public void loadStr(String str) {
        m_builder.setLength(0);
        m_history.clear();
        String[] parts = str.split(":");
        for (int p = 0; p < parts.length; p++) {
            if (p == 0)
                m_builder.append(parts[p]);
            else
                m_history.add(parts[p]);
        }
    }
    
    public String saveStr() {
        StringBuilder sb = new StringBuilder();
        sb.append(m_builder.toString());
        for (String hist : m_history) {
            sb.append(":");         // : can never appear in expressions
            sb.append(hist);
        }
        return sb.toString();
    }
    
    private void addHistory(String inp) {
        // Removes the oldest entries from the end, so that after the insert at the front there are
        // at most MAX_HIST.
        while (m_history.size() >= MAX_HIST)
            m_history.remove(m_history.size() - 1);
        m_history.add(0, inp);
    }
    
    public String getHistory() {
        StringBuilder sb = new StringBuilder();
        for (String inp : m_history) {
            if (sb.length() > 0)
                sb.append("\n");
            sb.append(inp);
        }
        return sb.toString().replace('*', '\u00D7').replace('/', '\u00F7');
    }
    
    public void action(int index) {
        char act = ACTIONS.charAt(index);
        if (act == 'T')
            return;
        // The next key after a finished calculation starts a fresh expression rather than
        // continuing from the result.
        if (m_builder.indexOf("=") >= 0)
            m_builder.setLength(0);
        if (m_builder.length() >= MAX_EXPR_LEN && act != '=' && act != '_')
            return;
        if (m_builder.length() > 0) {
            int li = m_builder.length() - 1;
            // An operator typed straight after another operator replaces it. For example, "5+"
            // then '*' gives "5*", and "5+" then '=' gives "5=".
            if (act == '_' || (!Character.isDigit(act) && !Character.isDigit(m_builder.charAt(li))))
                m_builder.deleteCharAt(li);
        }
        if (act == '_')
            return;
        // An expression must start with a digit, which also stops '=' from running on an empty
        // expression.
        if (m_builder.length() == 0 && !Character.isDigit(act))
            return;
        m_builder.append(act);
        if (act == '=') {
            String inp = m_builder.toString();
            String result = compute(inp);
            m_builder.append(result);
            addHistory(m_builder.toString());
        }
    }

    private String compute(String inp) {
        try {
            ArrayList<OpPair> pairs = new ArrayList<Calculator.OpPair>();
            // Because the expression ends with '=', every number is followed by an operator;
            // "2+3*4=" gives (2,+), (3,*), (4,=).
            Pattern pattern = Pattern.compile("(\\d+)(\\D)");
            Matcher m = pattern.matcher(inp);
            while (m.find()) {
                OpPair pair = new OpPair(Double.valueOf(m.group(1)), m.group(2).charAt(0));
                pairs.add(pair);
            }
            int c = 0;
            // A '*' or '/' pair absorbs its right neighbour and takes over that neighbour's
            // operator, then stays at the same index so chains fold fully. Here (2,+),(3,*),(4,=)
            // becomes (2,+),(12,=).
            while (c < pairs.size() - 1) {
                OpPair pair1 = pairs.get(c);
                OpPair pair2 = pairs.get(c + 1);
                switch (pair1.getOp()) {
                case '*':
                    pair1.setNum(pair1.getNum() * pair2.getNum());
                    pair1.setOp(pair2.getOp());
                    pairs.remove(c + 1);
                    break;
                case '/':
                    pair1.setNum(pair1.getNum() / pair2.getNum());
                    pair1.setOp(pair2.getOp());
                    pairs.remove(c + 1);
                    break;
                default:
                    c++;
                    break;
                }
            }
            c = 0;
            // The same folding for '+' and '-' leaves a single pair, so (2,+),(12,=) becomes
            // (14,=).
            while (c < pairs.size() - 1) {
                OpPair pair1 = pairs.get(c);
                OpPair pair2 = pairs.get(c + 1);
                switch (pair1.getOp()) {
                case '+':
                    pair1.setNum(pair1.getNum() + pair2.getNum());
                    pair1.setOp(pair2.getOp());
                    pairs.remove(c + 1);
                    break;
                case '-':
                    pair1.setNum(pair1.getNum() - pair2.getNum());
                    pair1.setOp(pair2.getOp());
                    pairs.remove(c + 1);
                    break;
                default:
                    c++;
                    break;
                }
            }
            // A NaN result, such as 0/0, is reported as ERR. Any other result is formatted with at
            // most two decimals, so 10/4 gives 2.5.
            double result = pairs.get(0).getNum();
            if (Double.isNaN(result))
                return "ERR";
            else
                return new DecimalFormat("#.##").format(result);
        }
        catch (Throwable e) {
            // Any failure while parsing or folding also yields ERR.
            Log.w("Calculator", "Error " + e);
            return "ERR"; 
        }
    }
    
    public String toString() {
        return m_builder.toString().replace('*', '\u00D7').replace('/', '\u00F7');
    }
}

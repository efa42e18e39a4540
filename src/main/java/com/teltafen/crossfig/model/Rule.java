package com.teltafen.crossfig.model;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base for clue rules. A subclass parses clue text into m_ops, and check evaluates those ops
 * against the grid before calling doCheck.
 */
abstract public class Rule
{
    protected int m_ruleNum;
    protected String[] m_ops;

    private State m_state;

    public enum State {NONE, GOOD, BAD}

    /**
     * The array index is the rule number written by save and read by load. parse tries the classes
     * in this order and the first match wins, so reordering changes both saved data and parse
     * precedence.
     */
    private final static Class<? extends Rule>[] s_classes =
            new Class[]{ExprRule.class, TableRule.class, CellsRule.class, DigitsRule.class, AllNumRule.class, NumberRule.class, DiffDigRule.class};

    //ctr
    public Rule()
    {
        m_ruleNum = -1;
        m_ops = null;
        m_state = State.NONE;
    }

    //subclass overrides
    abstract public String[] getSubFormats();
    abstract public boolean doParse(String str);
    abstract public State doCheck(Puzzle puzzle, int[] values);

    //getFormats
    public static ArrayList<String> getFormats()
    {
        ArrayList<String> list = new ArrayList<String>();

        //loop rule types
        for (int i = 0; i < s_classes.length; ++i)
        {
            try
            {
                // A class that fails to instantiate is skipped and adds no formats.
                Rule rule = s_classes[i].newInstance();
                String[] subs = rule.getSubFormats();

                //loop sub formats
                for (int j = 0; j < subs.length; ++j)
                    list.add(subs[j]);
            }
            catch (Exception e)
            {
                //should never happen
            }
        }

        return list;
    }

    //parse
    public static Rule parse(String str)
    {
        //clean up rule string
        str = str.toUpperCase().replaceAll("\\s+", "");

        //loop rule types
        for (int i = 0; i < s_classes.length; ++i)
        {
            // str is already upper-cased with whitespace removed, so doParse sees e.g.
            // "4A=3SQUARED".
            try
            {
                //create instance of this rule type
                Rule rule = s_classes[i].newInstance();

                //if its a match save off the rule type and return the rule
                if (rule.doParse(str))
                {
                    rule.m_ruleNum = i;
                    return rule;
                }
            }
            catch (Exception e)
            {
                //should never happen
            }
        }

        //not a valid rule
        return null;
    }

    //check
    public void check(Puzzle puzzle)
    {
        //translate the ops into int values using the puzzle
        int[] values = new int[m_ops.length];
        for (int i = 0; i < m_ops.length; ++i)
        {
            // Stops at the first negative value. BLOCK (bad id or a too-short entry) makes the
            // rule BAD; EMPTY leaves it NONE until the cells are filled. m_ops must have been set
            // by parse or load.
            values[i] = puzzle.getValue(m_ops[i]);
            if (values[i] < 0)
            {
                m_state = (values[i] == Puzzle.Cell.BLOCK) ? State.BAD : State.NONE;
                return;
            }
        }

        //do the sub class rule check
        m_state = doCheck(puzzle, values);
    }

    //getState
    public State getState()
    {
        return m_state;
    }

    //parseOp
    protected String parseOp(String str, String defStr)
    {
        //use the default if no op given
        if ((str == null) || (str.length() == 0))
            return defStr;

        //convert const values
        if (str.matches("\\d+"))
            return str + "C";

        //return upper case
        return str.toUpperCase();
    }

    //formatOp
    protected String formatOp(String op)
    {
        //strip const markers before output
        return op.replaceAll("C", "");
    }

    //load
    public static Rule load(String str)
    {
        try
        {
            //pull off number of operands and create rule
            int ruleNum = str.charAt(0) - 65;
            // Rule index and op count are offset from 'A': "BD4A0C0C" is rule 1 with ops 4A, 0C,
            // 0C. A bad index or short string lands in the catch and gives null.
            int numOps = str.charAt(1) - 65;
            Rule rule = s_classes[ruleNum].newInstance();

            //populate rule
            rule.m_ruleNum = ruleNum;
            rule.m_ops = new String[numOps];
            // Only digit-plus-letter ops are picked up; ops missing from the text become "0C".
            Matcher matcher = Pattern.compile("\\d+[ACD]").matcher(str.substring(2));
            for (int i = 0; i < numOps; ++i)
                rule.m_ops[i] = matcher.find() ? matcher.group(0) : "0C";

            return rule;
        }
        catch (Exception e)
        {
            //bad rule definition
            return null;
        }
    }

    //save
    public String save()
    {
        StringBuilder data = new StringBuilder();

        //save rule and num ops
        data.append((char)(m_ruleNum + 65));
        data.append((char)(m_ops.length + 65));

        //append ops
        for (int i = 0; i < m_ops.length; ++i)
            data.append(m_ops[i].toUpperCase());

        return data.toString();
    }
}

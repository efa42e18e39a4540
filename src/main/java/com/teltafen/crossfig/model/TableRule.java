/*
 * Parses and checks clues that tie an operand to the square, cube or prime table, either as
 * membership ("is a square number") or as an indexed entry ("= 3 squared"). doParse stores three
 * ops: the subject, an index op that defaults to constant zero, and the table type as a constant.
 * Rule.check turns these into values before calling doCheck, and toString renders the same ops
 * back as clue text.
 */
package com.teltafen.crossfig.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//type:table
public class TableRule extends Rule
{
    //getFormats
    @Override
    public String[] getSubFormats()
    {
        return new String[]
        {
            "# 'is' a 'squ'are number",
            "# 'is' a 'cub'ic number",
            "# 'is' a 'prime' number",
            "# '=' # 'squ'ared",
            "# '=' # 'cub'ed",
        };
    }

    //doParse
    @Override
    public boolean doParse(String str)
    {
        String[] tables = {"SQU", "CUB", "PRIME"};

        //find the latest matching table name in the string
        int tableType = -1;
        // Later matches overwrite earlier ones, so a string holding both CUB and PRIME gives type
        // 2.
        for (int i = 0; i < tables.length; ++i)
            if (str.contains(tables[i]))
                tableType = i;

        //no table found
        if (tableType < 0)
            return false;

        //look for op is a squared pattern
        Matcher matcher = Pattern.compile("(\\d+[AD]?)(?:IS|=)[A-Z]*(\\d+[AD]?)?[A-Z]*").matcher(str);
        // The whole cleaned string must fit, so "12AISASQUARENUMBER" matches and leaves group 2
        // null.
        if (!matcher.matches())
            return false;

        //fill out rule
        m_ops = new String[3];
        m_ops[0] = parseOp(matcher.group(1), null);
        // A missing second operand becomes "0C", which doCheck reads as zero and so treats as a
        // membership test.
        m_ops[1] = parseOp(matcher.group(2), "0C");
        m_ops[2] = String.valueOf(tableType) + "C";
        return true;
    }

    //doCheck
    @Override
    public State doCheck(Puzzle puzzle, int[] values)
    {
        //pull values
        int cell = values[0];
        int op = values[1];
        int[] table = Tables.getTable(values[2]);

        //cell and table with no op
        if (op == 0)
        {
            //loop table checking if in table
            for (int i = 0; i < table.length; ++i)
                if (cell == table[i])
                    return State.GOOD;
        }
        else
        {
            //index table and compare
            op -= 1;
            // For "= 3 squared" the decremented index 2 picks the third entry; for table 0 the
            // fallback below also accepts 3*3 when the index runs past the table.
            if ((op >= 0) && (op < table.length))
            {
                if (cell == table[op])
                    return State.GOOD;
            }

            //squared check
            if (values[2] == 0)
                if (cell == (op + 1) * (op + 1))
                    return State.GOOD;
        }

        return State.BAD;
    }

    //toString
    @Override
    public String toString()
    {
        StringBuilder clue = new StringBuilder();
        String[] names = {"square", "cubic", "prime"};
        String[] types = {"squared", "cubed", "primed"};
        // formatOp strips the C marker, so "1C" gives index 1 into both names and types.
        int table = Integer.valueOf(formatOp(m_ops[2]));

        //1st op
        clue.append(formatOp(m_ops[0]));

        //is format
        if (m_ops[1].equals("0C"))
        {
            clue.append(" is a ");
            clue.append(names[table]);
            clue.append(" number");
        }
        //eq format
        else
        {
            clue.append(" = ");
            clue.append(formatOp(m_ops[1]));
            clue.append(" ");
            clue.append(types[table]);
        }

        return clue.toString();
    }
}

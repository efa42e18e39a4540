package com.teltafen.crossfig.model;

/**
 * Number tables for table clues and the Tables tool: 0 squares, 1 cubes, 2 primes, each rising
 * from its first value and holding every such number below LIMIT.
 */
public class Tables
{
    private static final int LIMIT = 1000;

    private final static int[][] s_tables = {powers(2), powers(3), primes()};

    //getTable
    public static int[] getTable(int table)
    {
        return s_tables[table];
    }

    //squares (power 2) or cubes (power 3)
    private static int[] powers(int power)
    {
        int count = 0;
        while ((int)Math.pow(count + 1, power) < LIMIT)
            ++count;

        int[] table = new int[count];
        for (int i = 0; i < count; ++i)
            table[i] = (int)Math.pow(i + 1, power);
        return table;
    }

    //primes by a sieve
    private static int[] primes()
    {
        boolean[] composite = new boolean[LIMIT];
        int count = 0;
        for (int n = 2; n < LIMIT; ++n)
        {
            if (composite[n])
                continue;
            ++count;
            for (int m = n * n; m < LIMIT; m += n)
                composite[m] = true;
        }

        int[] table = new int[count];
        for (int n = 2, i = 0; n < LIMIT; ++n)
            if (!composite[n])
                table[i++] = n;
        return table;
    }
}

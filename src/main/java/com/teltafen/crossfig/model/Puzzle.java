package com.teltafen.crossfig.model;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Row-major grid of cells plus the rules checked against it. m_cells starts null, so call load or
 * calcGrid before getCell, getValue or save.
 */
public class Puzzle
{
    private int m_numStars;
    private int m_numCols;
    private int m_numRows;
    private Cell[] m_cells;
    private ArrayList<Rule> m_rules;
    private Pattern m_opPattern;

    //ctr
    public Puzzle()
    {
        m_numStars = 1;
        m_numCols = 5;
        m_numRows = 5;
        m_cells = null;
        m_rules = new ArrayList<Rule>();
        // With matches() the whole op must be digits followed by one word character, e.g. "12A" or
        // "7C".
        m_opPattern = Pattern.compile("^(\\d+)(\\w)");
    }

    //setNumStars
    public void setNumStars(int numStars)
    {
        // An out-of-range value resets to 1 rather than clamping, so 9 gives 1, not 5.
        m_numStars = ((numStars < 1) || (numStars >5)) ? 1 : numStars;
    }

    //getNumStars
    public int getNumStars()
    {
        return m_numStars;
    }

    //setNumCols
    public void setNumCols(int numCols)
    {
        // Sizes outside 1..20 fall back to 5, not to the nearest bound; rows behave the same.
        m_numCols = ((numCols < 1) || (numCols > 20)) ? 5 : numCols;
    }

    //getNumCols
    public int getNumCols()
    {
        return m_numCols;
    }

    //setNumRows
    public void setNumRows(int numRows)
    {
        m_numRows = ((numRows < 1) || (numRows > 20)) ? 5 : numRows;
    }

    //getNumRows
    public int getNumRows()
    {
        return m_numRows;
    }

    //getRules
    public ArrayList<Rule> getRules()
    {
        return m_rules;
    }

    //calcGrid
    public void calcGrid()
    {
        //re-create grid if null or wrong size
        if ((m_cells == null) || (m_cells.length != m_numCols * m_numRows))
            initGrid();

        //rebuild links between cells
        calcLinks();

        //calc cell ids
        calcIds();
    }

    //initGrid
    private void initGrid()
    {
        //re-create the cell structure
        m_cells = new Cell[m_numCols * m_numRows];
        for (int i = 0; i < (m_numCols * m_numRows); ++i)
            m_cells[i] = new Cell();
    }

    //calcLinks
    private void calcLinks()
    {
        //clear all links
        for (int i = 0; i < m_cells.length; ++i)
            m_cells[i].clearLinks();

        //loop each cell
        for (int i = 0; i < m_cells.length; ++i)
        {
            //ignore if blocked
            if (m_cells[i].getValue() == Cell.BLOCK)
                continue;

            //loop right
            if ((i % m_numCols) < (m_numCols - 1))
            {
                // Cells are visited in index order, so the left neighbour has already set this
                // cell's LEFT link before the ACROSS test below. Reordering the loop would mark
                // every cell as an entry start.
                if (m_cells[i + 1].getValue() != Cell.BLOCK)
                {
                    m_cells[i].setLink(Cell.Link.RIGHT);
                    m_cells[i + 1].setLink(Cell.Link.LEFT);

                    //only across if no left link
                    if (!m_cells[i].isLink(Cell.Link.LEFT))
                        m_cells[i].setLink(Cell.Link.ACROSS);
                }
            }

            //loop down
            if ((i / m_numCols) < (m_numRows - 1))
            {
                // Same ordering rule: TOP was set when the cell one row up was visited.
                if (m_cells[(i + m_numCols)].getValue() != Cell.BLOCK)
                {
                    m_cells[i].setLink(Cell.Link.BOTTOM);
                    m_cells[(i + m_numCols)].setLink(Cell.Link.TOP);

                    //only down if no top link
                    if (!m_cells[i].isLink(Cell.Link.TOP))
                        m_cells[i].setLink(Cell.Link.DOWN);
                }
            }

            //if no down or across link add both
            if (!m_cells[i].isLink(Cell.Link.TOP) && !m_cells[i].isLink(Cell.Link.BOTTOM) &&
                    !m_cells[i].isLink(Cell.Link.LEFT) && !m_cells[i].isLink(Cell.Link.RIGHT))
            {
                // A cell with no open neighbour still starts both directions, so it gets an id and
                // can be referenced as a single digit.
                m_cells[i].setLink(Cell.Link.ACROSS);
                m_cells[i].setLink(Cell.Link.DOWN);
            }
        }
    }

    //calcIds
    private void calcIds()
    {
        // Ids count from 1 in row-major order over entry starts only. Every other cell gets -1, so
        // no op number matches it, and "0A" never finds a cell.
        int nextId = 1;

        //loop each cell
        for (int i = 0; i < m_cells.length; ++i)
        {
            //track if id required
            boolean isId = false;

            //ignore if blocked
            if (m_cells[i].getValue() != Cell.BLOCK)
            {
                //if across or down link id required
                if (m_cells[i].isLink(Cell.Link.ACROSS) || m_cells[i].isLink(Cell.Link.DOWN))
                    isId = true;
            }

            //set id
            m_cells[i].setId(isId ? nextId++ : -1);
        }
    }

    //getCell
    public Cell getCell(int index)
    {
        return m_cells[index];
    }

    //getValue
    public int getValue(String op)
    {
        // Returns BLOCK for a malformed op or an unknown type letter. A constant beyond int range
        // makes Integer.valueOf throw NumberFormatException.
        Matcher matcher = m_opPattern.matcher(op);
        if (!matcher.matches())
            return Cell.BLOCK;

        //pull values
        int num = Integer.valueOf(matcher.group(1));
        char type = matcher.group(2).charAt(0);

        //if const return the num
        if (type == 'C')
            return num;

        //if across find value in the across direction
        if (type == 'A')
            return getGridValue(num, Cell.Link.RIGHT, 1);

        //if down find value in the down direction
        if (type == 'D')
            return getGridValue(num, Cell.Link.BOTTOM, m_numCols);

        //invalid
        return Cell.BLOCK;
    }

    //getGridValue
    private int getGridValue(int num, Cell.Link link, int dir)
    {
        // Digits are read in entry order: 4, 7, 2 across gives ((4*10)+7)*10+2 = 472. A first
        // digit of 0 is treated like an unset cell and gives EMPTY.
        int gridValue = 0;
        // Starts at 1 for a cell with no RIGHT or BOTTOM link, so its single digit reaches length
        // 2 and passes the length check below.
        int gridLength = 0;

        //find cell with given id
        int cellIndex = -1;
        // Ids are unique, so the first match is the only one.
        for (int i = 0; i < m_cells.length; ++i)
        {
            if (m_cells[i].getId() == num)
            {
                cellIndex = i;
                break;
            }
        }

        //invalid
        if (cellIndex < 0)
            return Cell.BLOCK;

        //check if set
        if (m_cells[cellIndex].getValue() <= 0)
            return Cell.EMPTY;

        //an isolated cell counts as a valid single digit entry
        gridLength = (!m_cells[cellIndex].isLink(Cell.Link.RIGHT) && !m_cells[cellIndex].isLink(Cell.Link.BOTTOM)) ? 1 : 0;

        //loop down or across getting the grid value
        while (cellIndex >= 0)
        {
            //if empty there is no value
            if (m_cells[cellIndex].getValue() < 0)
                return Cell.EMPTY;

            //build up the grid value
            gridValue = (gridValue * 10) + m_cells[cellIndex].getValue();
            // Reading across from a cell that only links down gives a run of length 1, which
            // yields BLOCK.
            ++gridLength;

            //bump up the cell index to the next one if link
            cellIndex = m_cells[cellIndex].isLink(link) ? cellIndex + dir : -1;
        }

        //if single char across or down clue ignore
        if (gridLength < 2)
            return Cell.BLOCK;

        //set grid value
        return gridValue;
    }

    //load
    public void load(String data)
    {
        //file is invalid
        if (data.length() < 3)
            return;

        //pull off puzzle info
        setNumStars(data.charAt(0) - 65);
        // Header chars are offset from 'A' (65): 'F' gives 5 columns, 'U' gives 20.
        setNumCols(data.charAt(1) - 65);
        setNumRows(data.charAt(2) - 65);

        //build grid
        initGrid();

        //save off the cell values
        for (int i = 0; i < m_cells.length; ++i)
        {
            //ignore is past the end
            if ((3 + i) >= data.length())
                continue;

            //save to cell and answer
            int value = data.charAt(3 + i) - 65 - 2;
            // Cell chars are offset by 67: 'A' is BLOCK, 'B' EMPTY, 'C' 0 and 'L' 9. The grid was
            // rebuilt above even at the same size, so other chars (dropped by setValue) and cells
            // past the end of data stay EMPTY.
            m_cells[i].setValue(value);
            // save writes only current values, so the answer is always restored from the same
            // char.
            m_cells[i].setAns(value);
        }

        //calc the grid
        calcGrid();
    }

    //save
    public String save()
    {
        StringBuilder data = new StringBuilder();

        //save off the basic puzzle info
        data.append((char)(m_numStars + 65));
        // Mirrors load: header + 'A', cell value + 67 (5 columns gives 'F', digit 9 gives 'L').
        // Answers and hints are not written.
        data.append((char)(m_numCols + 65));
        data.append((char)(m_numRows + 65));

        //append the current cell values
        for (int i = 0; i < m_cells.length; ++i)
            data.append( (char)(m_cells[i].getValue() + 65 + 2));

        return data.toString();
    }

    //Cell class
    public static class Cell
    {
        //value special vals
        public final static int EMPTY = -1;
        /**
         * Valid cell values are BLOCK, EMPTY and the digits 0..9; both setters drop anything else.
         */
        public final static int BLOCK = -2;

        private EnumSet<Link> m_links;
        private int m_value;
        private int m_id;
        private int m_ans;
        private boolean m_hint;

        /**
         * LEFT/TOP/RIGHT/BOTTOM mark open neighbours; ACROSS/DOWN mark cells that start an entry.
         */
        public enum Link {LEFT, TOP, RIGHT, BOTTOM, ACROSS, DOWN}

        //ctr
        public Cell()
        {
            m_links = EnumSet.noneOf(Link.class);
            // New cells are EMPTY, not BLOCK, and have no id until calcIds runs.
            m_value = EMPTY;
            m_id = -1;
            m_ans = EMPTY;
            m_hint = false;

        }

        //setValue
        public void setValue(int value)
        {
            // An out-of-range value is ignored silently and the old value is kept.
            if ((value >= BLOCK) && (value <= 9))
            m_value = value;
        }

        //getValue
        public int getValue()
        {
            return m_value;
        }

        //setId
        public void setId(int id)
        {
            m_id = id;
        }

        //getId
        public int getId()
        {
            return m_id;
        }

        //setAns
        public void setAns(int ans)
        {
            if ((ans >= BLOCK) && (ans <= 9))
            m_ans = ans;
        }

        //getAns
        public int getAns()
        {
            return m_ans;
        }

        //setHint
        public void setHint(boolean hint)
        {
            m_hint = hint;
        }

        //getHint
        public boolean getHint()
        {
            return m_hint;
        }

        //clearLinks
        public void clearLinks()
        {
            m_links = EnumSet.noneOf(Link.class);
        }

        //setLink
        public void setLink(Link link)
        {
            m_links.add(link);
        }

        //isLink
        public boolean isLink(Link link)
        {
            return m_links.contains(link);
        }
    }
}

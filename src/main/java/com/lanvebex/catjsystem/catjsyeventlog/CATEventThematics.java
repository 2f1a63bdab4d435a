package com.lanvebex.catjsystem.catjsyeventlog;

/**
 * A named theme of events: whether it is active, and which levels (CATEvent.ERROR, INFO, WARNING,
 * STATS) it is active for.
 */
public class CATEventThematics
{
    CATEventThematics(String name, boolean active, int levels)
    {
        _name = name;
        _active = active;
        _levels = levels;
    }

    public String getName()
    {
        return _name;
    }

    public boolean isActive()
    {
        return _active;
    }

    public void setActive(boolean state)
    {
        _active = state;
    }

    public boolean isActive(int level)
    {
        return (_levels & level) != 0;
    }

    public void setActive(int level, boolean state)
    {
        _levels = state ? _levels | level : _levels & ~level;
    }

    /** The levels it is active for, as bits. */
    int getLevels()
    {
        return _levels;
    }

    private String _name;
    private boolean _active;
    private int _levels;
}

package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

/**
 * Base of every server that CATServerManager loads from a .XMLServer description.
 */
public abstract class CATServer
{
    /** Name of the description file the server was loaded from. */
    public String _name;
    protected CATServerManager _manager;

    public void setManager(CATServerManager manager)
    {
        _manager = manager;
    }

    /**
     * Called once, after the name and the manager are set.
     */
    public void init(CATEnvironment env)
    {
    }

    public void destroy()
    {
    }
}

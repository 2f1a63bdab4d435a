package com.lanvebex.catjsystem.catjsyeventlog;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.util.Hashtable;

/**
 * Gives each environment its event manager.
 */
public class CATEventManager
{
    /** The event manager of the environment, made (from its settings) on first use. */
    public static synchronized CATEventManagerImpl getImpl(CATEnvironment env)
    {
        CATEventManagerImpl impl = (CATEventManagerImpl) _impls.get(env.getName());
        if (impl == null)
        {
            impl = new CATEventManagerImpl(env);
            _impls.put(env.getName(), impl);
        }
        return impl;
    }

    /** The thematics of that name of the environment's event manager. */
    public static CATEventThematics getThematics(CATEnvironment env, String name)
    {
        return getImpl(env).getThematics(name);
    }

    private static Hashtable _impls = new Hashtable();
}

package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;
import com.lanvebex.catjsystem.catjsylm.CATLM;
import com.lanvebex.catjsystem.catjsylm.CATLMContext;
import com.lanvebex.catjsystem.catjsylm.CATLMException;

import java.util.Hashtable;

/**
 * Gives a session its licence manager, one per environment (its catalogue read from the folders of
 * the environment variable CATICPath), and its licence context, kept as a session property.
 */
public class CATLicenseServer
{
    /**
     * The licence manager of the session's environment, or null when licensing is not available.
     */
    public static synchronized CATLM getLM(CATSession session)
    {
        CATEnvironment env = session.getEnv();
        CATLM lm = (CATLM) _managers.get(env.getName());
        if (lm == null)
        {
            try
            {
                lm = new CATLM(env.getValue("CATICPath", null), HEARTBEAT_PERIOD, false);
                _managers.put(env.getName(), lm);
            }
            catch (CATLMException e)
            {
                System.err.println("Licensing not available: " + e.getMessage());
            }
        }
        return lm;
    }

    /**
     * The licences the session holds, made on first use.
     */
    public static synchronized CATLMContext getContext(CATSession session)
    {
        CATLMContext context = (CATLMContext) session.getProperty(CONTEXT);
        if (context == null)
        {
            context = new CATLMContext();
            session.setProperty(CONTEXT, context);
        }
        return context;
    }

    /**
     * Gives back the session's licences and drops its context, so that its next checks are asked
     * again with the current settings.
     */
    public static synchronized void reset(CATSession session)
    {
        CATLMContext context = (CATLMContext) session.getProperty(CONTEXT);
        if (context == null)
            return;
        CATLM lm = getLM(session);
        if (lm != null)
            lm.release(context);
        session.setProperty(CONTEXT, null);
    }

    private static Hashtable _managers = new Hashtable();

    private static final String CONTEXT = "CATLMContext";
    /** Seconds between the licence client's heartbeats. */
    private static final int HEARTBEAT_PERIOD = 300;
}

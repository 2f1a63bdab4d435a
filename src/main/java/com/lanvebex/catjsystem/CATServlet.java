package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

import java.io.IOException;

/**
 * Base of every servlet. A servlet is described by <code>resources/servlet/&lt;name&gt;.XMLServlet</code>
 * in the install path; CATServletManager creates it, names it, and hands it the requests for
 * <code>/&lt;name&gt;</code>.
 */
public abstract class CATServlet {
    public void setManager(CATServletManager manager) {
        _manager = manager;
    }

    /**
     * Called once, after setManager, with the environment of the manager.
     */
    public void init(CATEnvironment env) {
    }

    public void destroy() {
    }

    /**
     * Serves one request.
     */
    public abstract void request(String method, CATSession session, CATServletRequest request) throws IOException;

    /**
     * Time of the last change of what request would answer, in milliseconds; -1 when unknown.
     */
    public long getLastModified(String method, CATSession session, CATServletRequest request) {
        return -1;
    }

    public String               _name;
    protected CATServletManager _manager;
}

package com.lanvebex.catjsystem.catjsyhttprecord;

import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;

import java.util.Vector;

/**
 * Record of the requests a session is served, kept in the session property "CATRequestsRecord"
 * while that session is being recorded.
 */
public class CATRequestsRecord {
    /**
     * The session's record, or null when the session is not recorded.
     */
    public static CATRequestsRecord get(CATSession session) {
        return (CATRequestsRecord) session.getProperty(PropertyName);
    }

    /**
     * Adds a request: "method path URI".
     */
    public void addRequest(String path, String method, CATServletRequest request) {
        _requests.addElement(method + " " + path + " " + request.getRequestURI());
    }

    private Vector _requests = new Vector();

    private static final String PropertyName = "CATRequestsRecord";
}

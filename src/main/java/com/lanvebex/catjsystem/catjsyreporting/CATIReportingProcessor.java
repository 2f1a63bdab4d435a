package com.lanvebex.catjsystem.catjsyreporting;

import com.lanvebex.catjsystem.CATSession;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * A report maker, named by the "processor" parameter of the reporting servlet. Subclasses have a
 * public constructor (CATSession, Hashtable) taking the session and the request's parameters.
 */
public abstract class CATIReportingProcessor {
    public CATIReportingProcessor(CATSession session, Hashtable parameters) {
        _session = session;
        _parameters = parameters;
    }

    public CATSession getSession() {
        return _session;
    }

    public Hashtable getParameters() {
        return _parameters;
    }

    /** The MIME type of the report. */
    public abstract String getReportMIMEType();

    /** Writes the report. */
    public abstract void makeReport(OutputStream out) throws IOException;

    private CATSession _session;
    private Hashtable  _parameters;
}

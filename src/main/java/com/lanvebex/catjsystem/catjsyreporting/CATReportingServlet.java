/*
 * Serves a report by building the CATIReportingProcessor class named in the request parameters,
 * through its (CATSession, Hashtable) constructor, then streaming that processor's report with its
 * MIME type.
 */
package com.lanvebex.catjsystem.catjsyreporting;

import com.lanvebex.catjsystem.CATServlet;
import com.lanvebex.catjsystem.CATServletRequest;
import com.lanvebex.catjsystem.CATSession;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * The servlet "reporting": <code>reporting?processor=&lt;class&gt;&amp;...</code> creates the
 * CATIReportingProcessor of that class with the request's parameters and answers its report.
 */
public class CATReportingServlet extends CATServlet {
    public void request(String method, CATSession session, CATServletRequest request) throws IOException {
        Hashtable parameters = request.getParameters();
        String name = (String) parameters.get("processor");
        CATIReportingProcessor processor;
        try {
            // A missing class, absent constructor or failed construction ends up as the
            // IOException below, which names the class.
            processor = (CATIReportingProcessor) Class.forName(name)
                .getConstructor(CATSession.class, Hashtable.class).newInstance(session, parameters);
        } catch (ReflectiveOperationException e) {
            throw new IOException("Reporting processor [" + name + "] not available: " + e);
        }
        // Set before any report bytes are written, so the type precedes the body.
        request.setContentType(processor.getReportMIMEType());
        OutputStream out = request.getOutput();
        processor.makeReport(out);
        out.flush();
    }
}

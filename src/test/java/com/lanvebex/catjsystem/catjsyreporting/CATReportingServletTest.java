/*
 * Starts the web application on a temporary environment folder and asks the reporting servlet for
 * a report, naming the processor class in the query string. The test expects the servlet to use
 * that class: its MIME type becomes the response content type and what makeReport writes becomes
 * the body, built from the session's user and the request parameter "a".
 */
package com.lanvebex.catjsystem.catjsyreporting;

import static org.junit.Assert.*;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.EnvironmentFolder;
import com.lanvebex.catjsystem.catjsyj2ee.WebApp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;

public class CATReportingServletTest
{
    @Rule public EnvironmentFolder tmp = new EnvironmentFolder();

    /** Reports its parameter "a" for the session's user, as CSV. */
    public static class Processor extends CATIReportingProcessor
    {
        public Processor(CATSession session, Hashtable parameters)
        {
            super(session, parameters);
        }

        public String getReportMIMEType()
        {
            return "text/csv";
        }

        public void makeReport(OutputStream out) throws IOException
        {
            // Login and parameter are joined by ";"; the request carries no login, and the
            // expected body shows the user as "Anonymous".
            out.write((getSession().getUser().getLogin() + ";" + getParameters().get("a") + "\n").getBytes());
        }
    }

    @Test public void reportsThroughTheNamedProcessor() throws Exception
    {
        WebApp app = new WebApp(tmp.getRoot());
        app.env();
        app.start();
        try
        {
            HttpURLConnection c = WebApp.get(app.url + "/jsystem/reporting?processor=" + Processor.class.getName() + "&a=42");
            assertTrue(c.getContentType(), c.getContentType().startsWith("text/csv"));
            // The body "Anonymous;42\n" pairs the anonymous login with a=42 from the query string.
            assertEquals("Anonymous;42\n", WebApp.body(c));
        }
        finally
        {
            // Stopping in finally frees the server even when an assertion fails.
            app.stop();
        }
    }
}

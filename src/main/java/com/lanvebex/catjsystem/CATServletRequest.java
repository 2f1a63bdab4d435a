package com.lanvebex.catjsystem;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;

/**
 * A request handed to a CATServlet, with its response.
 */
public interface CATServletRequest {
    /** The request parameters, one value each. */
    public Hashtable getParameters();

    public String getRequestURI();

    /** The response output. */
    public OutputStream getOutput() throws IOException;

    /** The response writer; callers flush it. */
    public PrintWriter getWriter() throws IOException;

    public void setContentType(String type);

    /** Sets the response status (404, 401, ...). */
    public void sendError(int code) throws IOException;

    public void sendRedirect(String location) throws IOException;
}

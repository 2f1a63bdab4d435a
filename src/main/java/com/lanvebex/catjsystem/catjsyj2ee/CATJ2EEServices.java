/*
 * Static helpers that give framework code access to servlet-container features through the
 * abstract CATServletRequest. Each request helper casts its argument to CATJ2EEServletRequest and
 * delegates to the wrapped `_request`. include() also uses the wrapped `_response`. The context
 * helpers go through the ServletContext of the servlet stored in CATJ2EEServletManager._instance,
 * so they only work after that servlet's init has run. Passing any other CATServletRequest
 * implementation fails with a ClassCastException.
 */
package com.lanvebex.catjsystem.catjsyj2ee;

import com.lanvebex.catjsystem.CATServletRequest;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;

/**
 * services d'aide sur la servlet
 */
public class CATJ2EEServices
{
    /**
     * Dispatches to the given context-relative path with the wrapped request and response, so the
     * target writes into the current response. A ServletException is rethrown as an unchecked
     * RuntimeException that carries only its message.
     */
    public static void include(String path, CATServletRequest servletRequest) throws IOException
    {
        ServletContext context = CATJ2EEServletManager._instance
                .getServletContext();
        RequestDispatcher dispatcher = context.getRequestDispatcher(path);
        CATJ2EEServletRequest request = (CATJ2EEServletRequest)servletRequest;
        try
        {
            dispatcher
                    .include(request._request, request._response);
        }
        catch (ServletException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Request attributes are the channel for passing objects to an included resource: set them
     * here before calling include(), and read them there with getAttribute().
     */
    public static void setAttribute(CATServletRequest servletRequest, String name, Object value)
    {
        ServletRequest request = ((CATJ2EEServletRequest)servletRequest)._request;
        request.setAttribute(name, value);
    }

    public static Object getAttribute(CATServletRequest servletRequest, String name)
    {
        ServletRequest request = ((CATJ2EEServletRequest)servletRequest)._request;
        return request.getAttribute(name);
    }

    public static Enumeration getAttributeNames(CATServletRequest servletRequest)
    {
        ServletRequest request = ((CATJ2EEServletRequest)servletRequest)._request;
        return request.getAttributeNames();
    }

    /**
     * Asks the container for the MIME type of a file name. The standard ServletContext returns
     * null when the type is unknown, and callers must handle that.
     */
    public static String getMimeType(String file)
    {
        ServletContext context = CATJ2EEServletManager._instance
                .getServletContext();
        return context.getMimeType(file);
    }

    public static String getQueryString(CATServletRequest servletRequest)
    {
        CATJ2EEServletRequest request = (CATJ2EEServletRequest)servletRequest;
        return request._request.getQueryString();
    }

    public static String getServletPath(CATServletRequest servletRequest, String path)
    {
        CATJ2EEServletRequest request = (CATJ2EEServletRequest)servletRequest;
        return request._request.getServletPath();
    }

    public static String getContextPath(CATServletRequest servletRequest)
    {
        CATJ2EEServletRequest request = (CATJ2EEServletRequest)servletRequest;
        return request._request.getContextPath();
    }

    public static String getPathTranslated(CATServletRequest servletRequest)
    {
        CATJ2EEServletRequest request = (CATJ2EEServletRequest)servletRequest;
        return request._request.getPathTranslated();
    }

}

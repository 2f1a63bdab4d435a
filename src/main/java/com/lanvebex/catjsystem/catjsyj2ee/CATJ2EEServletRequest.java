package com.lanvebex.catjsystem.catjsyj2ee;

import com.lanvebex.catjsystem.CATBrowserProperties;
import com.lanvebex.catjsystem.CATServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * J2EE servlet request.
 */

public class CATJ2EEServletRequest
		implements CATServletRequest
{
	protected HttpServletRequest _request;

	protected HttpServletResponse _response;

    private OutputStream _outputStream;
    private InputStream  _inputStream;
    private PrintWriter  _printWriter;

	/**
	 * Construct a J2EE servlet request
	 */
	public CATJ2EEServletRequest(HttpServletRequest request,
							 	 HttpServletResponse response)
	{
		_request  = request;
		_response = response;
		// The response locale is copied from the request locale before any output is obtained;
		// setLocale has no effect once the response is committed.
		_response.setLocale(_request.getLocale());
	}

	/**
	 * Get a request parameter.
	 */
	public String getParameter(String parameter_name)
	{
		return _request.getParameter(parameter_name);
	}


	/**
	 * Get request parameters
	 *
	 * @return a Hashtable of parameters
	 */
	public Hashtable getParameters()
	{
		// A multi-valued parameter keeps only its first value here, because getParameter returns
		// the first one.
		Hashtable parameters = new Hashtable();

		Enumeration parameters_names = _request.getParameterNames();

		while (parameters_names.hasMoreElements())
		{
			String name = (String)parameters_names.nextElement() ;
			parameters.put(name, _request.getParameter(name));
		}

		return parameters;
	}

	/**
	 * Get request parameters names
	 *
	 * @return an Enumeration of names
	 */
	public Enumeration getParameterNames()
	{
		return _request.getParameterNames();
	}

	/**
	 * Get request URI
	 */
	public String getRequestURI()
	{
		return _request.getRequestURI();
	}

	/**
	 * Get the response output.
	 */
	public OutputStream getOutput() throws IOException
	{
	   // The stream is fetched once and cached. The servlet API forbids calling both
	   // getOutputStream and getWriter on one response, so this class only ever calls
	   // getOutputStream.
	   if (_outputStream == null)
	   {
	      _outputStream = _response.getOutputStream();
	   }

	   return _outputStream;
	}

	/**
	 * Get the response writer.
	 */
	public PrintWriter getWriter() throws IOException
	{
	   if (_printWriter == null)
	   {
	      // This writer wraps the cached output stream, so mixing getOutput and getWriter is
	      // allowed. It uses the platform default charset and has no automatic flushing, so
	      // callers must flush it.
	      _printWriter = new PrintWriter(this.getOutput());
	   }

	   return _printWriter;
	}

	/**
	 * Get the request input.
	 */
	public InputStream getInput() throws IOException
	{
	   if (_inputStream == null)
	   {
	      _inputStream = _request.getInputStream();
	   }

	   return _inputStream;
	}

	/**
	 * Get request content type
	 */
	public String getContentType()
	{
		return _request.getContentType();
	}


	/**
	 * Get request content length
	 */
	public int getContentLength()
	{
		return _request.getContentLength();
	}

    /**
     * Set cache mode
     */
	public void setCache(boolean cache)
   	{
   		// FULL CACHE (by default)
        
   		if (!cache)
         {
			// Only disabling the cache sets a header. Passing true adds nothing and leaves any
			// earlier Cache-Control header in place.
			_response.setHeader("Cache-Control","no-cache");
         }
   	}

	// When set, redirect locations are prefixed with the context path
	protected static boolean _redirectCompliant = true;

	/**
	 * Redirect the request to the specified location
	 */
	public void sendRedirect(String location) throws java.io.IOException
	{
		// This flag is static, so it applies to every request. Example: context path "/app" and
		// location "/login" redirect to "/app/login".
		if (_redirectCompliant)
			location = _request.getContextPath() + location;

		_response.sendRedirect(location);
	}

	/**
	 * Redirect the request to the specified location
	 */
	public void sendFullRedirect(String location) throws java.io.IOException
	{
		// The location is sent unchanged, with no context path added.
		_response.sendRedirect(location);
	}

	/**
	 * Get the value of a request header
	 */
	public String getHeader(String name)
	{
		return _request.getHeader(name);
	}

	/**
	 * Get the browser properties
	 */
	public CATBrowserProperties getBrowserProperties()
	{
		return CATBrowserProperties.get(getHeader("user-agent"));
	}

	/**
	 * Get the remote host
	 */
	public String getRemoteHost()
	{
		return _request.getRemoteHost();
	}

	/**
	 * Send an error response. (404, 401, ...)
	 */
	public void sendError(int code) throws IOException
	{
		// Only the status is set. Unlike HttpServletResponse.sendError, no error page is written
		// and the response is not committed.
		_response.setStatus(code);
	}

	/**
	 * Set the content type
	 */
	public void setContentType(String type)
	{
		_response.setContentType(type);
	}

	/**
	 * Set the content length
	 */
	public void setContentLength(int len)
	{
		_response.setContentLength(len);
	}

	/**
	 * Set a date header
	 *
	 * @param name the header name
	 * @param date the date value
	 */
	public void setDateHeader(String name, long date)
	{
		_response.setDateHeader(name, date);
	}

	/**
	 * Set a response header
	 */
	public void setHeader(String name, String value)
	{
		_response.setHeader(name, value);
	}

	/**
	 * Get the request method (GET or POST)
	 */
	public String getMethod()
	{
		return _request.getMethod();
	}

	/**
	 * Add a cookie to the response
	 */
	public void addCookie(Cookie cookie)
	{
		_response.addCookie(cookie);
	}

	/**
	 * Reset the response
	 * @exception IllegalStateException If response is already committed.
	 */
	 public void resetResponse() throws IllegalStateException
	 {
	 	// This clears the buffer, headers and status, but the cached stream and writer are kept.
	 	_response.reset();
	 }
}

package com.lanvebex.catjsystem.catjsyj2ee;

import com.lanvebex.catjsystem.IServletContext;

import javax.servlet.ServletContext;

/**
 * IServletContext of a J2EE container: wraps its ServletContext.
 */
public class CATJ2EEServletContext implements IServletContext
{
    public CATJ2EEServletContext(ServletContext context)
    {
        _context = context;
    }

    private ServletContext _context;
}

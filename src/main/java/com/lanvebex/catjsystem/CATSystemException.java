package com.lanvebex.catjsystem;

/**
 * Base of the checked exceptions of the system services.
 */
public class CATSystemException extends Exception
{
    public CATSystemException(String message)
    {
        super(message);
    }
}

package com.lanvebex.catjsystem.catjsyenv;

/**
 * Thrown when an environment cannot be read or written.
 */
public class CATEnvException extends Exception
{
    public CATEnvException(String message)
    {
        super(message);
    }
}

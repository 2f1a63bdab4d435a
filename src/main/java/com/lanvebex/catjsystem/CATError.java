package com.lanvebex.catjsystem;

/**
 * Error a server raises when it cannot start; CATServerManager prints its message.
 */
public class CATError extends Error
{
    public CATError(String message)
    {
        super(message);
    }

    public String getNLSMessage()
    {
        return getMessage();
    }
}

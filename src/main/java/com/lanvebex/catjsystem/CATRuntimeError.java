package com.lanvebex.catjsystem;

/**
 * Unchecked error carrying a message class (a short title) and its details, for a message box.
 */
public class CATRuntimeError extends RuntimeException
{
    public CATRuntimeError(String messageClass, String messageDetails)
    {
        super(messageDetails);
        _messageClass = messageClass;
    }

    public String getMessageClass()
    {
        return _messageClass;
    }

    public String getMessageDetails()
    {
        return getMessage();
    }

    private String _messageClass;
}

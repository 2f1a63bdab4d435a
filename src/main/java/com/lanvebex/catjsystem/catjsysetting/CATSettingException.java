package com.lanvebex.catjsystem.catjsysetting;

import com.lanvebex.catjsystem.CATSystemException;

/**
 * Thrown by CATSetting when a setting cannot be read, converted or saved.
 */
public class CATSettingException extends CATSystemException
{
    /**
     * @param origin class raising the error
     * @param catalog message catalog of the text
     * @param message the text
     */
    public CATSettingException(String origin, String catalog, String message)
    {
        super(origin + ": " + message);
    }
}

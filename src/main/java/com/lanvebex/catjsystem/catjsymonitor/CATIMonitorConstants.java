package com.lanvebex.catjsystem.catjsymonitor;

/**
 * The commands a listener sends to CATMonitorManager.executeCommand.
 */
public interface CATIMonitorConstants
{
   /** "SET name trace level debug count": sets the flags of a monitor. */
   public static final String CMD_SET = "SET";
   /** "GO id": releases a check point. */
   public static final String CMD_GO  = "GO";
   /** "EVT id field value": sets a field of the check-pointed object, then streams it again. */
   public static final String CMD_EVT = "EVT";
}

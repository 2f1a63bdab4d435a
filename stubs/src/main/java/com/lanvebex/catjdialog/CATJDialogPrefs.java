// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATSetting;
import com.lanvebex.catjsystem.catjsysetting.CATSettingException;

/**
 * The dialog preferences kept in a setting: the toolbar display policy (0 to 3), in class
 * "CATJDialogPrefs", value "ToolbarPolicy".
 */
public class CATJDialogPrefs
{
  public static String getToolbarPolicyNls(int policy, CATSession session)
  {
    return POLICIES[policy];
  }

  /**
   * The policy kept in the setting; 0 when none is kept or it cannot be read.
   */
  public static int getToolbarDisplayPolicy(CATSetting setting)
  {
    try
    {
      return setting.getInt(CLASS, POLICY, 0);
    }
    catch (CATSettingException e)
    {
      return 0;
    }
  }

  /**
   * Writes the policy into the setting; the setting's owner saves it.
   */
  public static void setToolbarDisplayPolicy(CATSetting setting, int policy)
  {
    try
    {
      setting.setInt(CLASS, POLICY, policy, 0);
    }
    catch (CATSettingException e)
    {
      e.printStackTrace();
    }
  }

  private static final String   CLASS = "CATJDialogPrefs";
  private static final String   POLICY = "ToolbarPolicy";
  private static final String[] POLICIES = { "Icons and text", "Icons only", "Text only", "Hidden" };
}

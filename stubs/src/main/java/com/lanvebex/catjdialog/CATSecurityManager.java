// Stands in for the maker's web dialog framework com.lanvebex.catjdialog (a host and renderer, not
// rebuilt): it keeps widget state and runs pages from a console host, CATConsoleHost.
package com.lanvebex.catjdialog;

import com.lanvebex.catjsystem.CATACL;
import com.lanvebex.catjsystem.CATSecurityToken;
import com.lanvebex.catjsystem.CATServer;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATSetting;
import com.lanvebex.catjsystem.catjsypo.CATPO;
import com.lanvebex.catjsystem.catjsysetting.CATSettingException;
import com.lanvebex.catjsystem.catjsysso.CATBase64Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The security roles of the dialogs, kept in the setting class "CATSecurityManager" of the setting
 * given: each role's ACL ("Role.&lt;role&gt;", as CATACL.stream writes it, in Base64) and each
 * command's allowed role ("Command.&lt;command&gt;"). Each change is saved at once where the setting
 * allows it (the options dialog's setting saves on Apply). As the server "CATSecurityManager" it
 * tells the administrators.
 */
public class CATSecurityManager extends CATServer
{
  /**
   * The privilege a role's ACL grants to those who may use its commands.
   */
  public static CATSecurityToken getAccessToken()
  {
    return _access;
  }

  /**
   * The roles that have an ACL, sorted.
   */
  public static String[] getAllRoles(CATSetting setting)
  {
    Vector roles = new Vector();
    try
    {
      CATSetting.CATAttribute[] attrs = setting.getAttributes(CLASS);
      for (int i = 0; i < attrs.length; i++)
        if (attrs[i]._name.startsWith(ROLE))
          roles.addElement(attrs[i]._name.substring(ROLE.length()));
    }
    catch (CATSettingException e)
    {
      throw new IllegalStateException(e.getMessage());
    }
    String[] result = new String[roles.size()];
    roles.copyInto(result);
    return result;
  }

  /**
   * The role's ACL, or null when it has none.
   */
  public static CATACL getRoleACL(CATSetting setting, String role)
  {
    String value = get(setting, ROLE + role);
    if (value == null)
      return null;
    CATACL acl = new CATACL();
    try
    {
      acl.unstream(new ByteArrayInputStream(CATBase64Utils.decode(value)));
    }
    catch (IOException e)
    {
      throw new IllegalStateException("ACL of role " + role + " cannot be read: " + e);
    }
    return acl;
  }

  /**
   * Keeps the role's ACL; null removes the role.
   */
  public static void setRoleACL(CATSetting setting, String role, CATACL acl)
  {
    String value = null;
    if (acl != null)
    {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      try
      {
        acl.stream(buf);
      }
      catch (IOException e)
      {
        throw new IllegalStateException(e.toString());
      }
      value = CATBase64Utils.encode(buf.toByteArray());
    }
    set(setting, ROLE + role, value);
  }

  /**
   * The role allowed to use the command, or null when none is set.
   */
  public static String getAllowedRoleForCommand(CATSetting setting, String command)
  {
    return get(setting, COMMAND + command);
  }

  /**
   * Sets the role allowed to use the command; null takes it away.
   */
  public static void setAllowedRoleForCommand(CATSetting setting, String command, String role)
  {
    set(setting, COMMAND + command, role);
  }

  /**
   * Whether the session's user is the P&O Administrator.
   */
  public boolean isAdministrator(CATSession session)
  {
    CATPO po = session.getPO();
    return po != null && session.getUser() == po.getAdministrator();
  }

  private static String get(CATSetting setting, String name)
  {
    try
    {
      return setting.getString(CLASS, name, null);
    }
    catch (CATSettingException e)
    {
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * Writes the value (null deletes it) and saves the class; a setting that may not save (the options
   * dialog's) keeps the change for its own save.
   */
  private static void set(CATSetting setting, String name, String value)
  {
    try
    {
      if (value == null)
        setting.delete(CLASS, name, 0);
      else
        setting.setString(CLASS, name, value, 0);
      setting.saveRepo(CLASS);
    }
    catch (CATSettingException e)
    {
      System.err.println("CATSecurityManager: " + e.getMessage());
    }
  }

  private static final CATSecurityToken _access = new CATSecurityToken("Access");

  private static final String CLASS = "CATSecurityManager";
  private static final String ROLE = "Role.";
  private static final String COMMAND = "Command.";
}

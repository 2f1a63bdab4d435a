/*
 * Edits the proxy settings kept in the session's CATSetting under the "ProxyConfig" section.
 * onCreate creates _settings and loads the host, port, username and Base64-stored password into
 * the fields. onApply reads the fields back, Base64-encodes the password, writes each value and
 * saves the section. onCreate must run before onApply because it creates _settings.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATLabel;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATTextField;
import com.lanvebex.catjsystem.CATSetting;
import com.lanvebex.catjsystem.CATSystemException;
import com.lanvebex.catjsystem.catjsysso.CATBase64Utils;

public class CATProxyConfig
{
  public CATLabel _userValueLabel;
  public CATTextField _hostField;
  public CATTextField _portField;
  public CATTextField _usernameField;
  public CATTextField _passwordField;

  private CATSetting _settings;

  //--------------------------------------------------------------------------

  public void onCreate(CATDialog caller, CATNotification evt, Object data)
  {
      String user      = caller.getSession().getUser().getName();
      // These defaults are shown if loading the settings throws.
      int    port=80;
      String host      = "";
      String username  = "";
      String password  = "";
      String epassword = "";
      
      // The label shows the session user's name, which is set before the settings are loaded.
      _userValueLabel.setTitle(user);

      try 
      {
          _settings    = new CATSetting(caller.getSession().getEnv(), true);
          host         = _settings.getString("ProxyConfig", "ProxyHost", "");
          port         = _settings.getInt("ProxyConfig","ProxyPort",80);
          username     = _settings.getString("ProxyConfig", "ProxyUsername", "");
          epassword    = _settings.getString("ProxyConfig", "ProxyPassword", "");
      }
      catch (CATSystemException e1)
      {
          e1.printStackTrace();
      }

      // The stored password is Base64, so it is decoded here and turned into text with the
      // platform's default charset.
      password = new String(CATBase64Utils.decode(epassword)) ;

      _hostField.setText(host);
      _portField.setText(Integer.toString(port));
      _usernameField.setText(username);
      _passwordField.setText(password);
  }

  //--------------------------------------------------------------------------

  public void onApply(CATDialog caller, CATNotification evt, Object data)
  {
      int Port       = 80;
      String host     = _hostField.getText();
      String portStr  = _portField.getText();
      String username = _usernameField.getText();
      String password = _passwordField.getText();
            
      try
      {
          // Integer.decode also accepts hex and octal forms, so "0x1F90" gives 8080 and "010"
          // gives 8. Text that cannot be parsed leaves the port at 80.
          if (portStr!=null)
              Port=Integer.decode(portStr).intValue();
      }
      catch (NumberFormatException nex) 
      {
          // do nothing
      }
    
      if (password != null)
      {
          // The password bytes use the platform's default charset, which matches the decode done
          // in onCreate.
          password = CATBase64Utils.encode(password.getBytes());
      }
      
      try
      {
          if (host != null)
          {
            _settings.setString("ProxyConfig","ProxyHost",host,0);
          }
          // The port is written on every apply. Host, username and password are skipped when their
          // field returns null.
          _settings.setInt("ProxyConfig","ProxyPort",Port,0);
          if (username != null)
          {
            _settings.setString("ProxyConfig","ProxyUsername",username,0);
          }
          if (password != null)
          {
            _settings.setString("ProxyConfig","ProxyPassword",password,0);
          }
          // Nothing is persisted until saveRepo runs. If saving fails, a message box shows the
          // exception text.
          _settings.saveRepo("ProxyConfig");
      }
      catch (CATSystemException excep)
      {
          excep.printStackTrace();
          CATDocumentManager.getDocumentManager(caller).MessageBox("Proxy not saved", excep.getMessage(), 2);
      }  
  }
}

package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATItemTranslator;
import com.lanvebex.catjsystem.CATSecurityToken;

/**
 * Shows the privilege combo's items, which are token names, as the names of their tokens.
 */
public class CATACLTranslator implements CATItemTranslator
{
  /**
   * The name of the token the item names; an item naming no token is shown as it is.
   */
  public String getItemLabel(String item)
  {
    CATSecurityToken token = CATSecurityToken.get(item);
    return token == null ? item : token.getName();
  }
}

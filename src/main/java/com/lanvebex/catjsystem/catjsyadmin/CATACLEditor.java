/*
 * Shows an access control list as a two-column table of identities and privileges, and lets the
 * user add entries, remove them or change their privilege. The nested Model reads the owner's _acl
 * and _po on every query and renders each entry as a "sid;tokenName" key, which onCommand,
 * Model.remove and getCell split apart again. Adding and editing go through Model.add,
 * Model.remove and onCommand; each one that changes _acl refreshes the model and sends the shared
 * _modified notification. onCreate builds _model and _po, so it must run before setACL or any
 * model call.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATCallbackSource;
import com.lanvebex.catjdialog.CATComboBox;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjdialog.CATKeyTableModelCtxMenuEx;
import com.lanvebex.catjdialog.CATKeyTableModelTypeExCollab;
import com.lanvebex.catjdialog.CATMenuModel;
import com.lanvebex.catjdialog.CATMenuNotification;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATSimpleMenuModel;
import com.lanvebex.catjdialog.CATTable;
import com.lanvebex.catjdialog.CATTextField;
import com.lanvebex.catjdialog.CATUserDialog;
import com.lanvebex.catjsystem.CATACL;
import com.lanvebex.catjsystem.CATSecurityID;
import com.lanvebex.catjsystem.CATSecurityToken;
import com.lanvebex.catjsystem.catjsypo.CATIGroup;
import com.lanvebex.catjsystem.catjsypo.CATIUser;
import com.lanvebex.catjsystem.catjsypo.CATPO;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 * Edits an ACL.
 *
 * @see CATUserDialog
 */
public class CATACLEditor extends CATUserDialog
{
  /**
   * _sid holds the user login or group ID typed for Add, _st lists privilege names, and _list
   * shows the ACL rows through Model.
   */
  public CATTextField _sid;
  public CATComboBox  _st;
  public CATTable     _list;
  
  private CATDialog   dialog;
  private CATACL      _acl;
  private CATPO       _po;
  private Model       _model;


  public CATACLEditor()
  {
  }

  public CATACLEditor( CATDialog dialog, String name)
  {
    super(dialog, name, "ACLEditor");    
  }

  /**
   * Calls _model.refreshContent, so _model must already exist; otherwise it is null and the call
   * fails.
   */
  public void setACL( CATACL acl)
  {
    _acl=acl;
    _model.refreshContent();
  }

  public CATACL getACL()
  {
    return _acl;
  }
  
  /**
   * Names go into _tokenNames only when _st is set, and a second call appends them again instead
   * of replacing them; _tokenNames feeds the Change Privileges submenu and onCommand's matching.
   */
  public void setTokens( CATSecurityToken [] tokens)
  {
	_tokens=tokens;
	
	if (_st != null)
	{
		for (int i=0; i<tokens.length; i++)
		{
	  		_tokenNames.addElement(tokens[i].getName());
		}

		_st.setItems(_tokenNames.elements());
    }
  }
  
  public CATSecurityToken [] getTokens()
  {
    return _tokens;
  }

  public CATNotification getModifiedNotification()
  {
    return _modified;
  }
  
  /**
   * Keeps the session's PO for the Model's user and group lookups, and gives the editor an empty
   * ACL when setACL was not called first.
   */
  public void onCreate( CATDialog src, CATNotification evt, Object usr)
  {
    dialog=src;
    _model=new Model(this);
    _po=src.getSession().getPO();
    if( _acl==null)
    {
      _acl=new CATACL();

      _model.refreshContent();
    }
    _list.setKeyModel(_model);

    _st.setItemTranslator(new CATACLTranslator());

    // The combo box is filled from CATSecurityToken.getTokens(null), separately from _tokenNames,
    // so it can list names that the submenu lacks.
    Enumeration en = CATSecurityToken.getTokens(null);
    while (en.hasMoreElements())
    {
      CATSecurityToken sst = (CATSecurityToken) en.nextElement();
      _st.addItem(sst.getName());
    }

    //+++ context menu...
    _menu = new ModelContextuel();
    _menutable = new CATSimpleMenuModel(src,_commands2);
    _list.setToolbar(_menutable);
  }

  
  /**
   * A null or empty SID text is ignored; the combo selection is passed on as the token name that
   * Model.add must resolve.
   */
  public void onAdd( CATDialog src, CATNotification evt, Object usr)
  {
     if (_sid.getText() != null && _sid.getText().length() > 0) 
	  _model.add(_sid.getText(),_st.getSelection());
  }


  /**
   * A "Remove" command deletes the selected rows. Any other command is taken as a privilege name
   * and checked against the names in _tokenNames.
   */
  public void onCommand( CATDialog src, CATNotification evt, Object usr)
  {
    //La gestion du menu contextuel depend d'un switch; le pave "_commands2" ou le pave "_tokenNames"
    // Afin de savoir si nous sommes dans la premier cas du remove ou bien dans le changement du privilege,
    // il suffit de reagir par rapport au nom de la commande.

    CATMenuNotification menuNotification = (CATMenuNotification)evt;

    //remove command or change privilege command
	if ( menuNotification.getCommand().equals("Remove")) 
	{
		String [] selected=_list.getSelectedKeys();
		if (selected != null)
		{
  			for (int i=0;i<selected.length;i++)
  			{
 				_model.remove(selected[i]);
  			}
		}
	}
	else
	{
  		// change privilege command
  		String [] selected=_list.getSelectedKeys();
  		if (selected != null)
  		{
  			for (int i=0; i<selected.length; i++)
  			{
          		String selectedKey=selected[i];
  			// Keys come from Model.getKeys, so "u1;Read" gives sid "u1" and tokenName "Read".
  			StringTokenizer st= new StringTokenizer(selectedKey,";");
          		String sid = st.nextToken();
          		String tokenName= st.nextToken();
                    
          		// Only SIDs that getSecurityID resolves are changed. Rows for other SIDs keep
          		// their privilege.
          		CATSecurityID current = getSecurityID(sid);
	   			CATSecurityToken newST;
	   			CATSecurityToken oldST;

	            // A command that matches no name in _tokenNames, or a SID that getSecurityID
	            // cannot resolve, leaves the row unchanged.
	            for (int j=0; j<_tokenNames.size(); j++)
            	{
              		if ( (menuNotification.getCommand().equals((String)_tokenNames.elementAt(j))) && (current!=null) )
               		{
             			oldST=CATSecurityToken.get(tokenName);
             			newST=CATSecurityToken.get( (String)_tokenNames.elementAt(j) );

             			// If the row's stored token name no longer resolves, nothing is removed or
             			// added for that row.
             			if (oldST != null)
             			{
                			_acl.remove(current,oldST);
                			_acl.add(current, newST);
                			_model.refreshContent();
  		      				sendNotification(_modified);
               			}
            		}
        		}
      		}
  		}
	}
    // The selection is cleared after both branches, so the next command acts only on rows that are
    // selected again.
    _list.setSelectedKeys(null);
  }
  
  
  
  /**
   * The top level offers Remove, a separator and the Change Privileges submenu, whose items are
   * the current _tokenNames entries.
   */
  private class ModelContextuel implements CATMenuModel
  {
	  public ModelContextuel()
	  {
	    ;
	  }
  
	  public String getItemIcon(String item, Object obj)
	  {
		  return null;
	  }
	  
	  public String getItemLabel(String item, Object obj)
	  {
	     // For "_sub_Change Privileges", substring(5) gives "Change Privileges" and then
	     // "Change_Privileges", which serves as both NLS key and default text.
	     if (item!=null && item.startsWith("_sub_"))
		   {
	        item=item.substring(5).replace(' ','_');
            	return getNLS(item, item);
	     }
	     item = item.replace(' ','_');
	     return getNLS(item, item);
	  }
	  
	  public Enumeration getItems(String item, Object obj)
	  {
	     Vector items = new Vector();
	     if (item==null)
		   {
			      items.addElement("Remove");
     	          items.addElement("$$$separator$$$");
			   	items.addElement("_sub_Change Privileges");
	     }
	     else
	     {
	         if (item.equals("_sub_Change Privileges"))
	         {
                for (int i=0; i<_tokenNames.size(); i++)
                {
	         	items.addElement((String)_tokenNames.elementAt(i));
                }
	         }
	     }
	     return items.elements();
	  }
	
	  public boolean isSubMenu(String item, Object obj)
	  {
      if(item != null && item.startsWith("_sub_"))
		   {
			   return true;
	     }
		   return false;
	  }
	
	  public boolean isCheckBox(String item, Object obj)
	  {
        return false;
	  }
	
	  public boolean isChecked(String item, Object obj)
	  {   return false;
	  }
  }
  
  

  /**
   * Keeps no row cache: every count, key and cell is worked out again by walking
   * owner._acl.getEntries().
   */
  private static class Model extends CATKeyTableModel implements CATKeyTableModelCtxMenuEx,CATKeyTableModelTypeExCollab
  {
    private final CATACLEditor owner;

    private Model(CATACLEditor owner)
    {
      this.owner=owner;
    }

    public int getKeyCount()
    {
      int ret = 0;
      // A null enumeration counts as zero rows.
      Enumeration en=owner._acl.getEntries();
      while(en != null && en.hasMoreElements())
      {
        en.nextElement();
        ret++;
      }
      return ret;
    }
    
    /**
     * For column 0, the login is the text between the first ':' and the first ';', so "x:bob;Read"
     * checks "bob". A known login gives 0, and anything else gives 1; the other columns always
     * give 0.
     */
    public int getType(String item, int col)
    {
     if (col==0) 
     {
       if (item != null && item.indexOf(";")>=0 && item.indexOf(":")>=0)
       {
     	   String login = item.substring(item.indexOf(":")+1,item.indexOf(";"));
           if (owner._po.getUserFromLogin (login) != null)
	         return 0;
        }
          
       return 1;
     }	
     return 0;
    }
        
    /**
     * Skips start entries, then fills dsts in order. With 4 entries, start=2 and dsts.length=3,
     * entries 3 and 4 fill dsts[0] and dsts[1], and dsts[2] is left as it was.
     */
    public void getKeys(int start, String[] dsts)
    {
      int i=0;
      Enumeration en = owner._acl.getEntries();
      while((i<start) && (en != null) && (en.hasMoreElements()))
      {
        en.nextElement();
        i++;
      }
      int len=dsts.length;
      for (i=0;i<len;i++)
      {
        if ((en != null) &&(en.hasMoreElements()))
        {
          CATACL.Entry se = (CATACL.Entry) en.nextElement();
          StringBuffer buf = new StringBuffer();

          // This "sid;tokenName" form is the format that every key parser in the class expects.
          buf.append(se._sid).append(";");
          buf.append(se._st.getName());
          dsts[i]=buf.toString();
        }
        else
          break;
      }
    }


    public int getColumnCount()
    {
      return 2;
    }



	  public String getImage(String item, int col)
	  {
		  return "icons/small/I_CMD_I3CPublicGroup.gif";
	  }

    public String getColumnTitle(int col)
    {

      if (col==0)
        return owner._list.getNLS("SIDLabel.Title","Identity");
      else
      if (col==1)
        return owner._list.getNLS("STLabel.Title","Privileges");
      else return null;
    }

  /**
   * Keys with fewer than two ';' tokens give null. Column 0 shows the user's name when the SID is
   * a user ID and the raw SID otherwise, so groups appear by ID. Column 1 shows the NLS text of
   * the token name, or the name itself.
   */
  public String getCell(String item, int col)
  {
    String s=null;
    StringTokenizer st = new StringTokenizer(item,";");
	  if(st.countTokens()>1)
  	{
      String keyName = st.nextToken();
      String keySec  = st.nextToken();
      if (col==0)
      {
        CATIUser current = owner._po.getUserFromID(keyName);

        if(current==null)
        {
          return keyName;
        }
        else
        {
          s = current.getName();
        }
      }
      else if (col==1)

        s=owner._list.getNLS(keySec,keySec);
    }

	  return s;
    }

	  /**
	   * Uses the same login rule as getType, so it returns true for column 0 exactly where getType
	   * returns 0.
	   */
	  public boolean isALiveName(String item, int col)
	  {
      if ( col==0 )
      {
        if (item != null && item.indexOf(";")>=0 && item.indexOf(":")>=0)
        {
          String login = item.substring(item.indexOf(":")+1,item.indexOf(";"));
          if (owner._po.getUserFromLogin (login) != null)
          {
            return true;
          }
        }
        return false;
      }
		  else
			  return false;
	  }


  public int getRenderType(String item, int col)
  {
     return 0;
  }



  public CATMenuModel getContextualMenu(String key, int column)
  {
    return owner._menu;
  }

  /**
   * The text is first looked up as a user login, then compared with each group ID. The first
   * existing entry for that SID is removed before the new token is added, so adding replaces a
   * privilege rather than stacking another one.
   */
  public void add(String login,String st)
  {
    String uBrut=login;
    CATIUser u = owner._po.getUserFromLogin(login);
	if (u==null)
	{
		CATIGroup cg;
		// Gather All Group Objects
		Enumeration en=owner._po.getGroups();
		boolean groupDetected=false;
		while (en.hasMoreElements() && groupDetected==false)
		{
			cg = (CATIGroup)en.nextElement();
			// Compare User Entry with the Currently Accessed Object
			if (cg.getID().compareTo(login)==0)
			{
        // An unresolvable token moves on to the next group, so if no other group matches, the
        // "Unknown user" box is shown even though the group exists.
        CATSecurityToken tkn=CATSecurityToken.get(st);
        if(tkn == null)
        {
           continue;
        }
        Enumeration ace= owner._acl.getEntries();
        while(ace.hasMoreElements())
        {
          CATACL.Entry ent=(CATACL.Entry) ace.nextElement();
          if(ent._sid.equals(cg.getID()))
          {
            owner._acl.remove(cg,ent._st);
            break;
          }

        }
				owner._acl.add(cg,tkn);

        refreshContent();
        owner.sendNotification(CATACLEditor._modified);
        groupDetected=true;
        // Returning here ends the method, so the message box below is reached only when no group
        // with a resolvable token matched.
        return;
			}
		}

      CATDocumentManager.getDocumentManager(owner._list).MessageBox("Unknown user",
											  "User ["+uBrut+"] not found",2);

	 return ;
	}


    // On the user path, an unresolvable token name returns with no message and no change.
    CATSecurityToken tkn=CATSecurityToken.get(st);
    if(tkn == null)
    {
      return;
    }

    Enumeration ace= owner._acl.getEntries();

    while(ace.hasMoreElements())
    {
      CATACL.Entry ent=(CATACL.Entry) ace.nextElement();

      // Only the first entry for this user is removed, because of the break.
      if(ent._sid.equals(u.getID()))
      {
        owner._acl.remove(u,ent._st);

        break;
      }

    }

	owner._acl.add(u,tkn);
    refreshContent();
    owner.sendNotification(CATACLEditor._modified);
  }


  /**
   * Removes only when both the SID resolves to a user or a group and the token name resolves.
   */
  public void remove(String key)
  {
    StringTokenizer st= new StringTokenizer(key,";");
    String keyToRemove=st.nextToken();
  	String secToRemove=st.nextToken();
   	// getSecurityID looks the stored SID up as a user ID first and then as a group ID.
   	CATSecurityID u = owner.getSecurityID(keyToRemove);
	if(u != null)
	{
          CATSecurityToken tkn=CATSecurityToken.get(secToRemove);

          if(tkn != null)
          {
            owner._acl.remove(u,tkn);
            refreshContent();
            owner.sendNotification(CATACLEditor._modified);
      	  }
   	}
    return;
  }

}

  

  /**
   * The user of that ID, else the group of that ID (as add stores it), or null.
   */
  private CATSecurityID getSecurityID(String id)
  {
    CATSecurityID sid = _po.getUserFromID(id);
    // The loop condition checks sid == null, so it stops at the first matching group and is
    // skipped entirely when a user matched.
    for (Enumeration en = _po.getGroups(); sid == null && en.hasMoreElements();)
    {
      CATIGroup group = (CATIGroup) en.nextElement();
      if (group.getID().equals(id))
        sid = group;
    }
    return sid;
  }

  /**
   * Filled only by setTokens; while it is empty, the submenu has no items and privilege changes do
   * nothing.
   */
  private Vector _tokenNames = new Vector();
  private ModelContextuel _menu;
  private CATMenuModel    _menutable;
  private CATSecurityToken[] _tokens;


  /**
   * Static, so every editor sends the same notification object after each change it makes to its
   * ACL.
   */
  private static CATNotification _modified = new CATNotification("CATACLEditor.Modified");
  private static String _commands2[] = {"Remove"};
}

/*
 * Drives an administration dialog for role-based security, kept in the option panel's setting
 * through CATSecurityManager. onInit wires three kinds of table model. The role list loads the
 * selected role's ACL into the editor, and each edit is written straight back. The command-by-role
 * matrix assigns a role to a command when one of its role cells is clicked. After onAudit, two
 * one-column result tables list the roles and commands a given user passes. The role callbacks
 * read _Roles' current selection, and the matrix reads its role columns from _roleNames, which
 * start fills.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATCommandDescriptionServer;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjdialog.CATMenuNotification;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATOptionPanel;
import com.lanvebex.catjdialog.CATSecurityManager;
import com.lanvebex.catjdialog.CATSimpleMenuModel;
import com.lanvebex.catjdialog.CATTable;
import com.lanvebex.catjdialog.CATTextField;
import com.lanvebex.catjdialog.CATWebPartFrame;
import com.lanvebex.catjsystem.CATACL;
import com.lanvebex.catjsystem.CATSecurityToken;
import com.lanvebex.catjsystem.CATServerManager;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATUtilities;
import com.lanvebex.catjsystem.catjsypo.CATIUser;

import java.util.Vector;

public class CATJDialogSecurity
{
	public CATOptionPanel _Option;
	public CATTable _Roles;
	public CATTextField _NewRole;
	public CATACLEditor _ACLEditor;
	public CATTable _PortletsMatrix;
	public CATTextField _User;
	public CATTable _AuditResultRoles;
	public CATTable _AuditResultCommands;
	
	/**
	 * Toolbar commands of the roles table; onRoleCommand compares against entry 0, so the order of
	 * entries matters.
	 */
	String[] _rolesCmds = {"RemoveRole"};
	
	public void onInit(CATDialog iDialog,CATNotification iNotif,Object iScope) {
		// The editor's frame stays hidden until onRoleSelected shows it, so no ACL can be edited
		// before a role is chosen.
		_ACLEditor.getParent().setVisibility(false);
		// Each modification notification from the editor goes to onRoleACLChanged, which stores
		// the ACL under the selected role.
		_ACLEditor.addCallback(_ACLEditor.getModifiedNotification(), this, "onRoleACLChanged",null);
		_Roles.setSelection(null);
		_Roles.setKeyModel(new RolesModel());
		// The toolbar is built from _rolesCmds; its command notification is routed to
		// onRoleCommand.
		CATSimpleMenuModel model = new CATSimpleMenuModel(_Roles,_rolesCmds);
		_Roles.setToolbar(model);
		_Roles.addCallback(_Roles.getToolbarNotification(), this, "onRoleCommand", null);
		_PortletsMatrix.setKeyModel(new PortletsMatrixModel());
		// The editor uses the same single access token that onAudit checks ACLs against.
		_ACLEditor.setTokens(new CATSecurityToken[]{CATSecurityManager.getAccessToken()});
		
		_ACLEditor.getParent().setVisibility(false);
		_AuditResultRoles.setVisibility(false);
		_AuditResultCommands.setVisibility(false);
	}
	public void onRoleACLChanged(CATDialog iDialog,CATNotification iNotif,Object iScope) {
		// Runs while a role is selected, because the editor is shown by onRoleSelected and hidden
		// again on removal; the selection key is the role name.
		String role = _Roles.getSelection()._key;
		// The whole ACL is written back on every change, so there is no separate save step for
		// role ACLs.
		CATSecurityManager.setRoleACL(_Option.getSetting(), role, _ACLEditor.getACL());
	}
	public void onRoleCommand(CATDialog iDialog,CATNotification iNotif,Object iScope) {
		// Only RemoveRole is handled; any other toolbar command is ignored.
		if (((CATMenuNotification)iNotif).getCommand().equals(_rolesCmds[0])) {
			if (_Roles.getSelection() != null) {
				String role = _Roles.getSelection()._key;
				// Removal stores a null ACL for the role name.
				CATSecurityManager.setRoleACL(_Option.getSetting(), role, null);
				_Roles.getKeyModel().refreshContent();
				// The editor is hidden and emptied so that later edits cannot write to the removed
				// role.
				_ACLEditor.getParent().setVisibility(false);
				_ACLEditor.setACL(null);
			}
		}
	}
	public void onNewRole(CATDialog iDialog,CATNotification iNotif,Object iScope) {
		// Only an empty name is rejected, so typing an existing name replaces its ACL with an
		// empty one.
		if (!_NewRole.getText().equals("")) {
			// A new role exists once it has an ACL; a fresh CATACL starts it empty.
			CATSecurityManager.setRoleACL(_Option.getSetting(), _NewRole.getText(), new CATACL());
			_Roles.getKeyModel().refreshContent();
		}
	}
	public void onRoleSelected(CATDialog iDialog,CATNotification iNotif,Object iScope) {
		_ACLEditor.getParent().setVisibility(true);
		String role = _Roles.getSelection()._key;
		// A role with no stored ACL is shown with an empty one, which the first edit then stores
		// through onRoleACLChanged.
		CATACL acl = CATSecurityManager.getRoleACL(_Option.getSetting(), role);
		if (acl == null)
			acl = new CATACL();
		_ACLEditor.setACL(acl);
		((CATWebPartFrame)_ACLEditor.getParent()).setTitle(role);
	}

	public void onPortletsMatrix(CATDialog iDialog,CATNotification iNotif,Object iScope) {
		// The clicked cell gives its column and its row key, which is a command name from getKeys.
		int column = _PortletsMatrix.getSelection()._column;
		String key = _PortletsMatrix.getSelection()._key;
		// Columns 0 and 1 show the command title and help text; clicks there change nothing.
		if (column > 1) {
			PortletsMatrixModel model = (PortletsMatrixModel)_PortletsMatrix.getKeyModel();
			// The model is activated with the dialog's session before _roleNames is read, since
			// that vector is null before start and after stop.
			model.activate(iDialog.getSession());
			// Columns from 2 map to _roleNames at column-2, e.g. column 3 is _roleNames[1], the
			// first name from getAllRoles.
			String role = (String)model._roleNames.elementAt(column-2);
			// A command holds one role, so the click replaces any earlier assignment; for example,
			// clicking column 2 stores "Everyone".
			CATSecurityManager.setAllowedRoleForCommand(_Option.getSetting(), key, role);
			// Refreshing lets getState move the check mark to the clicked column.
			_PortletsMatrix.getKeyModel().refreshContent();
		}
	}

	//
	// Audit of the roles and commands allowed to a user
	//
	public void onAudit(CATDialog iDialog,CATNotification iNotif,Object iScope) {
		// The login typed in _User is resolved through the session's PO; an unknown login shows a
		// message box and leaves the result tables unchanged.
		CATIUser user = iDialog.getSession().getPO().getUserFromLogin(_User.getText());
		if (user == null) {
			CATDocumentManager.getDocumentManager(iDialog).MessageBox("Unknown user", "User ["+_User.getText()+"] not found", 2);
			return;
		}
		Vector vAllowedRoles = new Vector();
		// Every role is tested with the access token also given to the ACL editor, and the passing
		// ones are sorted for display.
		String[] roles = CATSecurityManager.getAllRoles(_Option.getSetting());
		for (int i = 0;i < roles.length;i++) {
			CATACL acl = CATSecurityManager.getRoleACL(_Option.getSetting(), roles[i]);
			// A role without ACL is open to everyone
			if (acl == null || acl.isAuthorized(user, CATSecurityManager.getAccessToken())) {
				vAllowedRoles.addElement(roles[i]);
			}
		}
		CATUtilities.sort(vAllowedRoles);
		Vector vAllowedCmds = new Vector();
		// Commands come from the CATJdgCmdDesc server, the same source as the matrix rows.
		CATCommandDescriptionServer cmdServer = (CATCommandDescriptionServer)CATServerManager.getServer(
			iDialog.getSession().getEnv(), "CATJdgCmdDesc");
		String[] allCommands = cmdServer.getAllCommandsWithInfo(iDialog.getSession(), null);
		for (int i = 0;i < allCommands.length;i++) {
			// The command's role is looked up by the command name, as the matrix stores it.
			String role = CATSecurityManager.getAllowedRoleForCommand(_Option.getSetting(), allCommands[i]);
			if (role == null)	// Commands without an explicit role fall back to the Default role
				role = "Default";
			// Unlike the matrix, which checks the Everyone column when no role is stored, the
			// audit tests such commands against the Default role; a command passes when that role
			// has no ACL or its ACL authorizes the user.
			CATACL acl = CATSecurityManager.getRoleACL(_Option.getSetting(), role);
			// A role without ACL is open to everyone
			if (acl == null || acl.isAuthorized(user, CATSecurityManager.getAccessToken())) {
				vAllowedCmds.addElement(allCommands[i]);
			}
		}
		CATUtilities.sort(vAllowedCmds);
		// Each audit installs new models around the sorted vectors, titled with the localized
		// prefix plus the user's name, e.g. "Roles for " followed by the name.
		_AuditResultRoles.setKeyModel(new ResultModel(vAllowedRoles,_AuditResultRoles.getNLS("Rolesfor","Roles for ")+user.getName()));
		_AuditResultRoles.setVisibility(true);
		_AuditResultCommands.setKeyModel(new ResultModel(vAllowedCmds,_AuditResultCommands.getNLS("Commandsfor","Commands for ")+user.getName()));
		_AuditResultCommands.setVisibility(true);	
	}

	/**
	 * Read-only one-column model over a prepared vector; each key is also its own cell text.
	 */
	private static class ResultModel extends CATKeyTableModel {
		private Vector _result;
		private String _title;
		
		public ResultModel(Vector iResult,String iTitle) {
			_result = iResult;
			_title = iTitle;
		}
		
		public void getKeys(int start,String[] oKeys) {
			// Fills every slot of oKeys from start on, so callers must ask for at most
			// getKeyCount() minus start keys, or elementAt throws.
			for (int i = 0; i < oKeys.length; i++) {
				oKeys[i] = _result.elementAt(i+start).toString();
			}
		}
		public int getColumnCount() {
			return 1;
		}
		public int getKeyCount() {
			return _result.size();
		}
		public String getCell(String key,int column) {
			return key;
		}
		public String getColumnTitle(int column) {
			return _title;
		}
	}
	/**
	 * Rows are command names; columns 0 and 1 hold title and help, and each later column is one
	 * entry of _roleNames.
	 */
	private class PortletsMatrixModel extends CATKeyTableModel {
		
		public int getColumnCount() {
			return 2+_roleNames.size();
		}
		public int getKeyCount() {
			// getKeyCount and getKeys each query the command server on every call, so the count
			// and the keys come from separate fetches.
			CATCommandDescriptionServer cmdServer = (CATCommandDescriptionServer)CATServerManager.getServer(
				_Option.getSession().getEnv(), "CATJdgCmdDesc");
			String[] allCommands = cmdServer.getAllCommandsWithInfo(_Option.getSession(), null);
			return allCommands.length;
		}
		public void getKeys(int start, String[] oKeys) {
			Vector vAllCmds = new Vector();
			CATCommandDescriptionServer cmdServer = (CATCommandDescriptionServer)CATServerManager.getServer(
				_Option.getSession().getEnv(), "CATJdgCmdDesc");
			String[] allCommands = cmdServer.getAllCommandsWithInfo(_Option.getSession(), null);
			for (int i = 0;i < allCommands.length;i++)
				vAllCmds.addElement(allCommands[i]);
			// Sorting here fixes the row order independently of the server's order; start indexes
			// into this sorted list.
			CATUtilities.sort(vAllCmds);
			for (int i = 0; i < oKeys.length; i++) {
				oKeys[i] = vAllCmds.elementAt(i+start).toString();
			}
		}
		public String getCell(String key,int column) {
			if (column == 0) {
				CATCommandDescriptionServer cmdServer = (CATCommandDescriptionServer)CATServerManager.getServer(
					_Option.getSession().getEnv(), "CATJdgCmdDesc");
				return cmdServer.getCommandTitle(key, _Option.getSession().getLocale(), key);
			} else if (column == 1) {
				CATCommandDescriptionServer cmdServer = (CATCommandDescriptionServer)CATServerManager.getServer(
					_Option.getSession().getEnv(), "CATJdgCmdDesc");
				// Long help is preferred, then short help, then an empty string, so the cell is
				// never null.
				String descr = cmdServer.getCommandLongHelp(key, _Option.getSession().getLocale(), null);
				if (descr == null)
					descr = cmdServer.getCommandShortHelp(key, _Option.getSession().getLocale(), null);
				if (descr == null)
					descr = "";
				return descr;
			} else {
				String role = (String)_roleNames.elementAt(column-2);
				// Every cell of a role column shows the localized role name, while getColumnTitle
				// leaves the title of that column empty.
				return _PortletsMatrix.getNLS(role, role);
			}
		}
		public String getColumnTitle(int column) {
			if (column == 0)
				return _PortletsMatrix.getNLS("Column.Name", "Name");
			else if (column == 1)
				return _PortletsMatrix.getNLS("Column.Description", "Description");
			else
				return "";
		}
		public boolean getState(String key,int column) {
			if (column > 1) {
				String role = CATSecurityManager.getAllowedRoleForCommand(_Option.getSetting(), key);
				// Column 2 (Everyone) is checked when the command has no stored role or its stored
				// role is Everyone; any other role column is checked when its name equals the
				// stored role.
				if (((role == null) && (column == 2)) || (_roleNames.elementAt(column-2).equals(role)))
					return true;
				else
					return false;
			}
			return false;
		}
		public int getType(String key,int column) {
			// Role columns report type 8 and the two text columns type 0; getState likewise
			// answers false for the text columns.
			if (column > 1)
				return 8;
			else
				return 0;
		}
		
		/**
		 * Role column names, rebuilt from the setting on each start and dropped on stop;
		 * getColumnCount and getCell dereference it, so start must have run first.
		 */
		private Vector _roleNames;
		
		/**
		 * Entry 0 is "Everyone", followed by the name of every role in getAllRoles order, giving
		 * getColumnCount = 2 + roles + 1. getCell shows their localized labels.
		 */
		public void start(CATSession iSession) {
			_roleNames = new Vector();
			_roleNames.addElement("Everyone");
			String[] roles = CATSecurityManager.getAllRoles(_Option.getSetting());
			for (int i = 0;i < roles.length;i++)
				_roleNames.addElement(roles[i]);
		}
		public void stop(CATSession iSession) {
			_roleNames = null;
		}
	}
	/**
	 * Lists the role names from the setting, fetching them again for every count and key request.
	 */
	private class RolesModel extends CATKeyTableModel {

		public int getColumnCount() {
			return 1;
		}
		public int getKeyCount() {
			return CATSecurityManager.getAllRoles(_Option.getSetting()).length;
		}
		public void getKeys(int start, String[] oKeys) {
			String[] roles = CATSecurityManager.getAllRoles(_Option.getSetting());
			// Clamping to the role count leaves trailing slots untouched; e.g. 5 roles, start 3
			// and four slots give size 5, so only oKeys[0] and oKeys[1] are filled.
			int size = Math.min(roles.length, start+oKeys.length);
			for (int i = start; i < size; i++) {
				// Keys are the role names, which the role callbacks pass to CATSecurityManager;
				// getCell shows their NLS labels.
				oKeys[i - start] = roles[i];
			}
		}
		public String getCell(String key,int column) {
			return _Roles.getNLS(key,key);
		}
		public String getColumnTitle(int column) {
			return _Roles.getNLS("Roles","Roles");
		}
	}
}

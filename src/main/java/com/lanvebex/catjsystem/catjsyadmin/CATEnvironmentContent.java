/*
 * Shows and edits the variables of the session's current environment as a two-column table of name
 * and value. Every model call and callback goes through getEnvRep, which keeps one repository per
 * environment name in the option panel. Edits from onSet, onDelete and the toolbar commands
 * therefore build up in that shared object until onOK or onSave writes it out. The table is bound
 * to this model only in onDocumentChanged, which first sets _EnvName from the session's
 * environment.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDialogBox;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjdialog.CATKeyTableModelCtxMenuEx;
import com.lanvebex.catjdialog.CATMenuModel;
import com.lanvebex.catjdialog.CATMenuNotification;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATOptionPanel;
import com.lanvebex.catjdialog.CATSimpleMenuModel;
import com.lanvebex.catjdialog.CATTable;
import com.lanvebex.catjdialog.CATTextField;

public class CATEnvironmentContent extends CATKeyTableModel implements CATKeyTableModelCtxMenuEx {
	private String _EnvName;
	private CATMenuModel _menu;
	public CATOptionPanel _Option;
	public CATTable _Content;
	public CATTextField _Name;
	public CATTextField _Value;
	public CATDialogBox _DialogBox;
	/**
	 * Toolbar and context menu keys; onCommand matches these exact strings.
	 */
	static private String _commands[] = { "Edit", "Delete" };

	/**
	 * Looks up "Environment_" plus the name, for example "Environment_prod" for "prod", and
	 * creates and registers a repository on first use so later calls share it; creation throws
	 * CATRuntimeError if the environment does not exist.
	 */
	public CATEnvironmentRepository getEnvRep(String name) {

		CATEnvironmentRepository repository = (CATEnvironmentRepository) _Option
				.getOptionRepository("Environment_" + name);
		if (repository == null) {
			repository = new CATEnvironmentRepository(name);
			_Option.setOptionRepository("Environment_" + name, repository);
		}
		return (repository);
	}

	////////////////////////////////////////////////////////////
	// Huge table Model API
	public void getKeys(int start, String[] indexes) {
		// Copies indexes.length names starting at start, so the requested window must fit within
		// getKeyCount or arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(getEnvRep(_EnvName).getVariables(), start, indexes, 0, indexes.length);
	}

	public String getCell(String key, int column) {
		if (column == 0)
			return (key);
		else if (column == 1)
			return (getEnvRep(_EnvName).getValue(key, ""));
		return (null);
	}

	public int getColumnCount() {
		return (2);
	}

	public String getColumnTitle(int column) {
		if (column == 0)
			return (_Content.getNLS("Column.Name", "Name"));
		if (column == 1)
			return (_Content.getNLS("Column.Value", "Value"));
		return (null);
	}

	public int getKeyCount() {
		return (getEnvRep(_EnvName).getVariablesLength());
	}

	//////////////////////////////////////////////
	// CallBacks

	public void onCreate(CATDialog parent, CATNotification notif, Object data) {
		// Create the command model used as toolbar of the table
		_menu = new CATSimpleMenuModel(parent, _commands);
		_Content.setToolbar(_menu);
	}

	public void onClose(CATDialog parent, CATNotification notif, Object data) {
		// Unstacks the document without flushing, so unsaved edits stay in the cached repository.
		CATDocumentManager.getDocumentManager(parent).unstack();
	}

	public void onOK(CATDialog parent, CATNotification notif, Object data) {
		// A failed save surfaces as CATRuntimeError from flush.
		getEnvRep(_EnvName).flush(parent.getSession(), true);
	}

	public void onSave(CATDialog parent, CATNotification notif, Object data) {
		getEnvRep(_EnvName).flush(parent.getSession(), true);
	}

	public void onSet(CATDialog parent, CATNotification notif, Object data) {
		// An empty name is ignored.
		if (_Name.getText().equals(""))
			return;
		getEnvRep(_EnvName).setValue(_Name.getText(), _Value.getText());
		// Restarts the model and redraws so the table shows the changed variable set.
		start(parent.getSession());
		refreshContent();
	}

	public void onDelete(CATDialog parent, CATNotification notif, Object data) {
		// Deletes the variable named in the name field, then clears both fields.
		getEnvRep(_EnvName).delVariable(_Name.getText());
		_Name.setText("");
		_Value.setText("");
		start(parent.getSession());
		refreshContent();
	}

	public void onCommand(CATDialog parent, CATNotification notif, Object data) {
		String key, keys[];
		CATMenuNotification commandNotif = (CATMenuNotification) notif;
		key = "";
		// With null keys, key stays "" and neither command runs, because both branches require
		// keys; an empty selection returns at once, and only the first selected key is used.
		keys = _Content.getSelectedKeys();
		if (keys != null) {
			if (keys.length <= 0)
				return;
			key = keys[0];
		}
		if (commandNotif.getCommand().equals("Delete") && (keys != null)) {
			getEnvRep(_EnvName).delVariable(key);
			// Clears the selection because the deleted key no longer exists.
			_Content.setSelectedKeys(null);
			start(parent.getSession());
			refreshContent();
		} else if (commandNotif.getCommand().equals("Edit") && (keys != null)) {
			// Edit copies the selected name and value into the fields so onSet can write them
			// back.
			_Name.setText(key);
			CATEnvironmentRepository repository = getEnvRep(_EnvName);
			_Value.setText(repository.getValue(key, ""));
		}
	}

	public void onDocumentChanged(CATDialog parent, CATNotification notification, Object data) {
		_EnvName = _Content.getSession().getEnv().getName();
		_Content.setKeyModel(this);
		_menu = new CATSimpleMenuModel(parent, _commands);
		_Content.setToolbar(_menu);
	}

	////////////////////////////////////////////////////
	// Context Menu API
	public CATMenuModel getContextualMenu(String key, int column) {
		// The toolbar model also serves as the context menu for every cell.
		return (_menu);
	}

}

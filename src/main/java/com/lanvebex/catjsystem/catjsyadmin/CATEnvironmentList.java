/*
 * Lists the names of all known environments in a one-column table and opens the "CATJadEnvEditor"
 * document for the name that is clicked. ListModel is installed in onCreate and calls
 * CATEnvironment.getList() again on each request, so the count and keys come from the list as it
 * is at that moment.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATCellSelection;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATTable;
import com.lanvebex.catjdialog.CATUserDialog;
import com.lanvebex.catjsystem.catjsyenv.CATEnvironment;

/**
 * Dialog allowing to edit a list of Environment.
 */

public class CATEnvironmentList extends CATUserDialog {

	public CATTable _Content;

	/**
	 * The key is the environment name itself, so getCell returns it for any column.
	 */
	private static class ListModel extends CATKeyTableModel {

		private final CATEnvironmentList _list;

		private ListModel(CATEnvironmentList list) {
			_list = list;
		}

		public void getKeys(int start, String[] indexes) {
			// If reading the list fails or start plus i runs past its end, filling stops quietly
			// and the remaining slots keep their old contents.
			try {
				String[] keys = CATEnvironment.getList();
				for (int i = 0; i < indexes.length; i++) {
					indexes[i] = keys[i + start];
				}
			}
			catch (Exception e) {
			}
		}

		public String getCell(String key, int column) {
			return key;
		}

		public int getColumnCount() {
			return 1;
		}

		public String getColumnTitle(int column) {
			return _list._Content.getNLS("Column.Name", "Name");
		}

		public int getKeyCount() {
			// A failure to read the list shows as an empty table.
			try {
				return CATEnvironment.getList().length;
			}
			catch (Exception e) {
				return 0;
			}
		}
	}

	//////////////////////////////////////////////
	// Constructor

	public CATEnvironmentList() {
	}

	public CATEnvironmentList(CATDialog parent, String name) {
		super(parent, name, "CATJadEnvList");
	}

	////////////////////////////////////////////////
	// Callbacks

	public void onCellSelect(CATDialog parent, CATNotification notif, Object rep) {
		// The parent here is the table that raised the event, and the selected key is the
		// environment name handed to the stacked editor.
		CATCellSelection selection = ((CATTable) parent).getSelection();
		CATDocumentManager.getDocumentManager(parent).stack("CATJadEnvEditor", selection._key);
	}

	public void onCreate(CATDialog parent, CATNotification notif, Object rep) {
		_Content.setKeyModel(new ListModel(this));
	}

}

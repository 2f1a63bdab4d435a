/*
 * Keeps tables in memory as Vectors of Object arrays, one Vector per table name in _tables, made
 * empty on first use. Each row array has one slot per table column in the order of getColumns, so
 * the column names a caller gives are first turned into slot indexes, and rows are then compared
 * value by value. select, group, delete and insert are synchronized on the connection, so they do
 * not interleave with one another, and selectExt returns null.
 */
package com.lanvebex.catjsystem.catjsypersistency.memory;

import com.lanvebex.catjsystem.catjsypersistency.CATColumn;
import com.lanvebex.catjsystem.catjsypersistency.CATConnection;
import com.lanvebex.catjsystem.catjsypersistency.CATInstanceDefinition;
import com.lanvebex.catjsystem.catjsypersistency.CATResultSet;
import com.lanvebex.catjsystem.catjsypersistency.CATTable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CATMemoryConnection extends CATConnection {
	/**
	 * The instance definition is not used.
	 */
	public CATMemoryConnection(CATInstanceDefinition iIDef) {
	}

	public CATResultSet selectExt(CATTable iTable, String[] iColNamesToMatch, int[] iOp, Object[] iColValuesToMatch,
			String[] iColNamesToSelect, boolean iDistinct, String[] iColNamesToOrder, boolean[] iColAsc) {
		return null;
	}

	// CATResultSet
	public synchronized CATResultSet select(CATTable iTable, String[] iColNamesToMatch, Object[] iColValuesToMatch,
			String[] iColNamesToSelect) {
		// iColNamesToMatch gives the columns compared with iColValuesToMatch, position by
		// position. Null or empty returns every row. Rows come back in insertion order.
		Vector v = new Vector();
		Vector vt = getTable(iTable.getName());
		CATColumn[] cols = iTable.getColumns();

		// ia[i] holds the slot of the i-th match column; a name the table lacks leaves 0, so slot
		// 0 is compared instead.
		int[] ia = null;

		if ((iColNamesToMatch != null) && (iColNamesToMatch.length > 0)) {
			ia = new int[iColNamesToMatch.length];

			for (int i = 0; i < iColNamesToMatch.length; i++) {
				for (int ic = 0; ic < cols.length; ic++) {
					if (cols[ic].getName().equals(iColNamesToMatch[i])) {
						ia[i] = ic;
						break;
					}
				}
			}
		}

		Enumeration e = vt.elements();
		while (e.hasMoreElements()) {
			Object[] oa = (Object[]) e.nextElement();

			if (ia == null)
				v.addElement(oa);
			else {
				int j;
				for (j = 0; j < ia.length; j++) {
					int ico = ia[j];
					// Two nulls match, while null against a value or two unequal values ends the
					// loop early, leaving j below ia.length; with row (1, null) and match col2 =
					// null, j reaches 1 == ia.length and the row is kept.
					if ((oa[ico] == null) && (iColValuesToMatch[j] != null))
						break;
					if ((oa[ico] != null) && (iColValuesToMatch[j] == null))
						break;
					if ((oa[ico] != null) && !oa[ico].equals(iColValuesToMatch[j]))
						break;
				}
				if (j == ia.length)
					v.addElement(oa);
			}
		}

		// v holds the table's own row arrays, not copies, so a change made through getRow shows in
		// the table.
		return new CATMemoryResultSet(v, iTable);
	}

	// CATResultSet
	public synchronized CATResultSet group(CATTable iTable, String[] iColNamesToMatch, Object[] iColValuesToMatch,
			String[] iColNamesToSelect) {
		// No grouping is done, so group returns the same rows as select.
		return select(iTable, iColNamesToMatch, iColValuesToMatch, iColNamesToSelect);
	}

	// void
	public synchronized void delete(CATTable iTable, String[] iColNamesToMatch, Object[] iColValuesToMatch) {
		Vector vt = getTable(iTable.getName());
		CATColumn[] cols = iTable.getColumns();

		// Unlike select, a null iColNamesToMatch throws NullPointerException, while an empty one
		// matches and removes every row.
		int[] ia = new int[iColNamesToMatch.length];

		for (int i = 0; i < iColNamesToMatch.length; i++) {
			for (int ic = 0; ic < cols.length; ic++) {
				if (cols[ic].getName().equals(iColNamesToMatch[i])) {
					ia[i] = ic;
					break;
				}
			}
		}

		// Indexes are collected first because removing rows while the Enumeration walks vt would
		// shift the later rows and skip some.
		int[] iaRemove = new int[vt.size()];
		int nrToRemove = 0;
		Enumeration e = vt.elements();
		int elemIndex = 0;
		while (e.hasMoreElements()) {
			Object[] oa = (Object[]) e.nextElement();

			int j;
			for (j = 0; j < ia.length; j++) {
				int ico = ia[j];
				if ((oa[ico] == null) && (iColValuesToMatch[j] != null))
					break;
				if ((oa[ico] != null) && (iColValuesToMatch[j] == null))
					break;
				if ((oa[ico] != null) && !oa[ico].equals(iColValuesToMatch[j]))
					break;
			}
			if (j == ia.length) {
				iaRemove[nrToRemove++] = elemIndex;
			}

			elemIndex++;
		}

		// remove from the end so the collected indexes stay valid
		for (int ir = nrToRemove - 1; ir >= 0; ir--) {
			vt.removeElementAt(iaRemove[ir]);
		}
	}

	// void
	public synchronized void insert(CATTable iTable, String[] iColNamesToInsert, Object[][] iColValuesToInsertV) {
		Vector vt = getTable(iTable.getName());
		CATColumn[] cols = iTable.getColumns();

		int[] ia = new int[iColNamesToInsert.length];

		for (int i = 0; i < iColNamesToInsert.length; i++) {
			for (int ic = 0; ic < cols.length; ic++) {
				if (cols[ic].getName().equals(iColNamesToInsert[i])) {
					ia[i] = ic;
					break;
				}
			}
		}

		for (int i = 0; i < iColValuesToInsertV.length; i++) {
			// Columns not named in iColNamesToInsert stay null, and iColValuesToInsertV[i][j] goes
			// to the slot of iColNamesToInsert[j].
			Object[] oa = new Object[cols.length];
			for (int j = 0; j < ia.length; j++) {
				oa[ia[j]] = iColValuesToInsertV[i][j];
			}

			vt.addElement(oa);
		}
	}

	// void
	public void check() {
	}

	// private
	private synchronized Vector getTable(String iTableName) {
		Vector v = null;
		v = (Vector) _tables.get(iTableName);
		// Making the table on first lookup means that a select on an unknown name returns an empty
		// set, not an error.
		if (v == null) {
			v = new Vector();
			_tables.put(iTableName, v);
		}
		return v;
	}

	private Hashtable _tables = new Hashtable();
}

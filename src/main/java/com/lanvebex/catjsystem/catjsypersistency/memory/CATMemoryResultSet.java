/*
 * Walks a Vector of row arrays made by a select, reading columns by name through the table's
 * column list. The cursor _pos starts before the first row. The getters return null or 0 when the
 * cursor is off the rows, the column is unknown or the value has another type.
 */
package com.lanvebex.catjsystem.catjsypersistency.memory;

import com.lanvebex.catjsystem.catjsypersistency.CATColumn;
import com.lanvebex.catjsystem.catjsypersistency.CATResultSet;
import com.lanvebex.catjsystem.catjsypersistency.CATTable;

import java.util.Vector;

public class CATMemoryResultSet implements CATResultSet {
	public CATMemoryResultSet(Vector iVector, CATTable iTable) {
		_vector = iVector;
		_table = iTable;
	}

	// CATResultSet
	public int getCount() {
		if (_vector == null)
			return 0;
		return _vector.size();
	}

	public boolean next() {
		if (_vector == null)
			return false;

		_pos++;
		if (_pos >= _vector.size())
			return false;
		return true;
	}

	public String getString(String iCol) {
		Object o = getItem(iCol);
		if (o == null)
			return null;
		return o.toString();
	}

	public int getInteger(String iCol) {
		Object o = getItem(iCol);
		if (o == null)
			return 0;
		if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else
			return 0;
	}

	public byte[] getBytes(String iCol) {
		Object o = getItem(iCol);
		if (o == null)
			return null;
		if (o instanceof byte[]) {
			return (byte[]) o;
		} else
			return null;
	}

	// others methodes
	public Object[] getRow() {
		// Unlike the getters, getRow does no bounds check and throws if next has not been called
		// or has returned false.
		return (Object[]) _vector.elementAt(_pos);
	}

	public void close() {
	}

	// private
	private Object getItem(String iColName) {
		if (_pos < 0)
			return null;
		if (_vector == null)
			return null;
		if (_pos >= _vector.size())
			return null;
		Object[] oarr = (Object[]) _vector.elementAt(_pos);
		CATColumn[] cols = _table.getColumns();

		// The slot is found by a linear search over getColumns, the same layout
		// CATMemoryConnection uses when it builds rows.
		for (int i = 0; i < cols.length; i++) {
			if (cols[i].getName().equals(iColName))
				return oarr[i];
		}

		return null;
	}

	// private data members
	private Vector _vector = null;
	private int _pos = -1;
	private CATTable _table = null;
}

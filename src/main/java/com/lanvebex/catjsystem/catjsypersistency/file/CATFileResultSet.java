/*
 * Serves rows held as Object arrays through a forward-only cursor: _index starts before the first
 * row, next moves it one step, and the getters read a column of the current row at the position
 * that _cols gives for its name.
 */
package com.lanvebex.catjsystem.catjsypersistency.file;

import com.lanvebex.catjsystem.catjsypersistency.CATResultSet;

import java.util.Hashtable;
import java.util.Vector;

public class CATFileResultSet implements CATResultSet {
	///----- CATResultSet implementation -----
	public int getCount() {
		return _rows.size();
	}

	public boolean next() {
		// The cursor moves even when it passes the end, so on an empty set the first call already
		// returns false.
		_index++;
		if (_index >= _rows.size())
			return false;
		return true;
	}

	public String getString(String iCol) {
		return getCol(iCol).toString();
	}

	public int getInteger(String iCol) {
		return ((Integer) getCol(iCol)).intValue();
	}

	public byte[] getBytes(String iCol) {
		return (byte[]) getCol(iCol);
	}

	///----- others methodes ------
	public Object[] getRow() {
		return (Object[]) _rows.elementAt(_index);
	}

	public void close() {
		_rows.removeAllElements();
		_index = 0;
	}

	// private
	private Object getCol(String iColName) {
		// _cols maps a column name to its index in the row array
		return ((Object[]) _rows.elementAt(_index))[((Integer) _cols.get(iColName)).intValue()];
	}

	//----- data members ------
	protected Vector _rows = new Vector();
	protected int _index = -1;
	protected Hashtable _cols = new Hashtable();

};

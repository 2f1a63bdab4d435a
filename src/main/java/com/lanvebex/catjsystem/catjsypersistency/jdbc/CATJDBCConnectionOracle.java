/*
 * Inserts rows into an Oracle table over a pooled connection, after createTable has been called
 * for it. Every non-blob column is bound as a parameter of one prepared insert, which is run once
 * per row, and blob columns are inserted as Empty_Blob(). When there is a blob column, a second
 * statement selects each new row for update by its non-blob values and writes the byte arrays into
 * its blobs. Failures are printed and the loop goes on with the next row; the statement and
 * connection are freed at the end.
 */
package com.lanvebex.catjsystem.catjsypersistency.jdbc;

import com.lanvebex.catjsystem.CATTrace;
import com.lanvebex.catjsystem.catjdbc.Connection;
import com.lanvebex.catjsystem.catjdbc.PreparedStatement;
import com.lanvebex.catjsystem.catjdbc.ResultSet;
import com.lanvebex.catjsystem.catjsypersistency.CATColumn;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnBlob;
import com.lanvebex.catjsystem.catjsypersistency.CATInstanceDefinition;
import com.lanvebex.catjsystem.catjsypersistency.CATTable;

import java.io.OutputStream;
import java.sql.SQLException;

public class CATJDBCConnectionOracle extends CATJDBCConnection {
	public CATJDBCConnectionOracle(CATInstanceDefinition iIDef) {
		super(iIDef);
	}

	public void insert(CATTable iTable, String[] iColumns, Object[][] iRowV) {
		Connection cx = getConnection();
		// With no connection, nothing is inserted and no error is reported.
		if (cx == null) {
			return;
		}

		createTable(cx, iTable);

		PreparedStatement stmt = null;
		// The code pairs cols[i] with iRowV[ir][i], so each row array must list its values in the
		// order of cols.
		CATColumn[] cols = iTable.getColumns(iColumns);
		try {
			{
				StringBuffer vb = new StringBuffer();
				vb.append("insert into ");
				vb.append(iTable.getName());
				vb.append(" (");

				for (int i = 0; i < cols.length; i++) {
					if (i > 0) {
						vb.append(", ");
					}
					vb.append(cols[i].getName());
				}

				vb.append(") values (");

				boolean blobs = false;
				for (int i = 0; i < cols.length; i++) {
					if (i > 0) {
						vb.append(", ");
					}

					// Blob columns get no placeholder, because their bytes are written later
					// through the select for update; for columns id, data (blob), name the values
					// part is (?, Empty_Blob(), ?).
					if (cols[i] instanceof CATColumnBlob) {
						vb.append("Empty_Blob()");
						blobs = true;
					} else {
						vb.append("?");
					}

				}

				vb.append(")");

				_trace.println(vb.toString());

				stmt = cx.prepareStatement(vb.toString());

				for (int ir = 0; ir < iRowV.length; ir++) {
					ResultSet rs = null;
					try {

						// ipos counts the placeholders: blob columns have none.
						int ipos = 0;
						for (int i = 0; i < cols.length; i++) {
							if (cols[i] instanceof CATColumnBlob)
								continue;
							ipos++;
							Object value = iRowV[ir][i];
							if (value instanceof String) {
								// Strings are bound after _pool.mangle, and the where clause below
								// binds the mangled value too, so it can match what was stored.
								stmt.setString(ipos, _pool.mangle((String) value));
							} else if (value instanceof Integer || value instanceof Boolean || value instanceof Short
									|| value instanceof Long || value instanceof Double || value instanceof Float) {
								stmt.setObject(ipos, value);
							} else
								stmt.setObject(ipos, toSQL(value));

						}

						// The insert runs through executeQuery, and any result set it gives is
						// closed in the finally block.
						rs = stmt.executeQuery();
					} catch (SQLException e) {
						e.printStackTrace();
					} finally {
						// Close result set
						try {
							if (rs != null)
								rs.close();
						} catch (SQLException e2) {
							e2.printStackTrace();
						}

					}

				}

				if (blobs) {

					// The insert statement is freed here because stmt is reassigned to the select
					// below, and the outer finally frees only the statement that stmt holds last.
					freeStatement(stmt);

					// Blob columns were inserted empty; select them for update and write their content
					{
						boolean first = true;
						StringBuffer sb = new StringBuffer();
						sb.append("select ");
						for (int i = 0; i < cols.length; i++) {

							if (cols[i] instanceof CATColumnBlob) {
								if (!first) {
									sb.append(", ");
								}
								sb.append(cols[i].getName());
								first = false;
							}

						}
						sb.append(" from ");
						sb.append(iTable.getName());
						sb.append(" where ");
						first = true;
						// The where clause matches on every non-blob column, through decode so
						// that a null value matches a null column. Only the first matching row
						// receives the blob content.
						for (int i = 0; i < cols.length; i++) {
							if (!(cols[i] instanceof CATColumnBlob)) {
								if (!first) {
									sb.append(" and ");
								}
								sb.append("decode(");
								sb.append(cols[i].getName());

								sb.append(", ?, 1, 0) = 1");

								first = false;
							}
						}
						// for update locks the selected row so its blob can be written through the
						// result set.
						sb.append(" for update");

						_trace.println(sb.toString());

						stmt = cx.prepareStatement(sb.toString());

						for (int ir = 0; ir < iRowV.length; ir++) {
							ResultSet rs = null;
							try {
								// ipos counts bound parameters, one for each non-blob column.
								int ipos = 0;
								for (int i = 0; i < cols.length; i++) {
									if (!(cols[i] instanceof CATColumnBlob)) {
										ipos++;
										Object value = iRowV[ir][i];
										if (value instanceof String) {
											stmt.setString(ipos, _pool.mangle((String) value));
										} else if (value instanceof Integer || value instanceof Boolean
												|| value instanceof Short || value instanceof Long
												|| value instanceof Double || value instanceof Float) {
											stmt.setObject(ipos, value);
										} else
											stmt.setObject(ipos, toSQL(value));
									}
								}

								rs = stmt.executeQuery();
								if (rs.next()) {
									for (int i = 0; i < cols.length; i++) {
										// A column is written when its value is a byte array,
										// using the name of the column at the same position; a
										// blob whose value is null stays empty.
										if (iRowV[ir][i] instanceof byte[]) {
											byte[] byteV = (byte[]) iRowV[ir][i];
											OutputStream out = rs.getBlob(cols[i].getName()).setBinaryStream(0L);
											out.write(byteV);
											out.close();
										}
									}
								} else {
									// A row that cannot be found again is reported, and the next
									// row is handled.
									System.err.println("No row found");
								}

							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// Close result set
								try {
									if (rs != null)
										rs.close();
								} catch (SQLException e2) {
									e2.printStackTrace();
								}
							}

						}
					}

				}

			}

		} catch (SQLException e1) {
			e1.printStackTrace();
		} finally {
			// Close statement
			if (stmt != null)
				freeStatement(stmt);
			// Close connection
			if (cx != null)
				freeConnection(cx);
		}
	}

	private static CATTrace _trace = CATTrace.getTrace("CATJDBCConnectionOracle");

}

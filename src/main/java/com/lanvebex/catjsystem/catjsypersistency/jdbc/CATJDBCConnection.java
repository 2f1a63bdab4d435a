/*
 * Stores and reads CATTable rows through JDBC, building SQL text with ? placeholders and drawing
 * connections from a pool chosen from the instance definition's parameters. delete, insert and the
 * queries take a connection from getConnection with auto-commit off, call createTable so the table
 * exists first, and bind values through toSQL. delete and insert then hand the connection back
 * through freeConnection, which commits. Queries go through the private selectExt, which counts
 * the matching rows, opens the data query and leaves the open statement and connection to the
 * CATJDBCResultSet it returns. The _db2 and _oracle flags, taken from the URL, switch column
 * types, the DB2 catblob type and join syntax.
 */
package com.lanvebex.catjsystem.catjsypersistency.jdbc;

import com.lanvebex.catjsystem.CATDate;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATTime;
import com.lanvebex.catjsystem.CATTrace;
import com.lanvebex.catjsystem.catjdbc.Connection;
import com.lanvebex.catjsystem.catjdbc.PreparedStatement;
import com.lanvebex.catjsystem.catjdbc.ResultSet;
import com.lanvebex.catjsystem.catjdbc.Statement;
import com.lanvebex.catjsystem.catjsypersistency.CATColumn;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnBlob;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnBoolean;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnDate;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnDouble;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnFloat;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnInteger;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnLong;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnShort;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnString;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnTime;
import com.lanvebex.catjsystem.catjsypersistency.CATConnection;
import com.lanvebex.catjsystem.catjsypersistency.CATInstanceDefinition;
import com.lanvebex.catjsystem.catjsypersistency.CATJoinTable;
import com.lanvebex.catjsystem.catjsypersistency.CATResultSet;
import com.lanvebex.catjsystem.catjsypersistency.CATTable;
import com.lanvebex.catjsystem.catjsytransaction.CATTransactionManager;

import java.io.ByteArrayInputStream;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Hashtable;
import java.util.Vector;

public class CATJDBCConnection extends CATConnection 
{
	/**
	 * Trace channel that receives the SQL text each operation builds, so statements can be
	 * inspected at runtime.
	 */
	private static CATTrace _trace = CATTrace.getTrace("CATJDBCConnection");
   /**
    * Operator table indexed by the integer codes callers pass to selectExt: 0 is "=", 6 is "like",
    * and indices 1 to 5 give the ordering and inequality tests.
    */
   private static String []SQL_COMPARATORS = { "=", "<=", "<", ">", ">=", "<>", "like" };

   /**
    * Static, so it affects every instance constructed afterwards; when false the constructor goes
    * straight to the default pool, which needs at least four parameters.
    */
   public static boolean _useDataSource = true;

   /**
    * Parameter 0 is the JDBC URL. Any failure leaves _pool null, which makes getConnection return
    * null, so the queries return null, delete and insert do nothing, and check throws.
    */
   public CATJDBCConnection(CATInstanceDefinition id) 
   {
		if (id._parameters.length < 1)
		{
			_pool = null;
		}
      else if (_useDataSource)
         try
         {
            // The database kind is detected from the URL prefix only on this path; when
            // _useDataSource is false both flags keep their false defaults, so DDL and join syntax
            // follow the generic branches.
            _db2 = id._parameters[0].startsWith("jdbc:db2");
            _oracle = id._parameters[0].startsWith("jdbc:oracle");
            // The parameter count picks the pool constructor: one passes the URL only, four passes
            // indices 0 to 3, five passes 0, 1, 2 and 4 (index 3 is not used), and any other count
            // passes the first three.
            if(id._parameters.length == 1)
               _pool = new CATJDBCConnectionPoolDataSource(id._parameters[0]);
            else if(id._parameters.length == 5)
               _pool = new CATJDBCConnectionPoolDataSource(id._parameters[0],
                                                           id._parameters[1],
                                                           id._parameters[2],
                                                           id._parameters[4]);
            else if(id._parameters.length == 4)
               _pool = new CATJDBCConnectionPoolDataSource(id._parameters[0],
                                                           id._parameters[1],
                                                           id._parameters[2],
                                                           id._parameters[3]);
            else
               _pool = new CATJDBCConnectionPoolDataSource(id._parameters[0],
                                                           id._parameters[1],
                                                           id._parameters[2]);
            // Test that the pool works by getting a connection and closing it.
            _pool.get().close();
         }
         catch(Throwable e)
         {
            // Falling back to the default pool needs four parameters; with fewer the failure is
            // swallowed and _error stays unset, so check throws with a null message.
            if(id._parameters.length < 4)
               _pool = null;
            else
            {
               System.out.println("WARNING : Failed to create DataSource JDBC connection pool, using default implementation");
               try
               {
                  _pool = new CATJDBCConnectionPoolDefault(
                     id._parameters[0],
                     id._parameters[1],
                     id._parameters[2],
                     id._parameters[3]);
               }
               catch(Throwable f) 
               { 
                  // Recorded so check can report why no pool exists.
                  _error = f.toString();
                  _pool = null; 
               }
            }
         }
      else if (id._parameters.length < 4)
         _pool = null;
      else
      {
         try
         {
            _pool = new CATJDBCConnectionPoolDefault(
               id._parameters[0],
               id._parameters[1],
               id._parameters[2],
               id._parameters[3]);
         }
         catch(Throwable e)
         {
            _error = e.toString();
            _pool = null;
         }
      }
   }

   /**
    * Codes are chosen per value: a String containing % becomes 6 (like), anything else 0 (=), so
    * "ab%" yields "col like ?" while 42 yields "col = ?". Name and value arrays are read as
    * parallel, position by position, and the query has no distinct and no ordering.
    */
   public CATResultSet select(CATTable table, String []columnsWhereName,Object []columnsWhereValue,String []columnsSelectName)
   {      
      int []logicalOperators = null;

      if(columnsWhereValue != null)
      {
         logicalOperators = new int[columnsWhereName.length];

         for(int i=0;i<columnsWhereValue.length;i++)
         {
            if ((columnsWhereValue[i] instanceof java.lang.String) && (((String)columnsWhereValue[i]).indexOf("%") != -1))
				   logicalOperators[i] = 6;
				else
               logicalOperators[i] = 0;
         }
      }

      return selectExt(table,columnsWhereName,logicalOperators,
                       columnsWhereValue,columnsSelectName,
                       false, null, null);
   }

   /**
    * Same operator choice as select, but passes distinct true, so duplicate rows are collapsed and
    * the count is taken over the distinct rows.
    */
   public CATResultSet group(CATTable table, String []columnsWhereName,Object []columnsWhereValue,String []columnsSelectName)
   {      
      int []logicalOperators = null;

      if(columnsWhereValue != null)
      {
         logicalOperators = new int[columnsWhereName.length];

         for(int i=0;i<columnsWhereValue.length;i++)
         {
            if ((columnsWhereValue[i] instanceof java.lang.String) && (((String)columnsWhereValue[i]).indexOf("%") != -1))
				   logicalOperators[i] = 6;
				else
               logicalOperators[i] = 0;
         }
      }

      return selectExt(table,columnsWhereName,logicalOperators,
                       columnsWhereValue,columnsSelectName,
                       true, null, null);
   }

   /**
    * Builds "delete from T where a= ? and b= ?" with one placeholder per name and binds the values
    * in the same order; an error is only printed, and the statement and connection are still
    * released, which also commits.
    */
   public void delete(CATTable table, String []columnsWhereName,Object []columnsWhereValue)
   {
		Connection con = getConnection();
		if (con == null)
			return;

      // Ensures the table exists before deleting; on first use this may create it.
      createTable(con,table);
      StringBuffer request = new StringBuffer();

      request.append("delete from ");
      request.append(table.getName());
      request.append(" where ");

      for(int i=0;i<columnsWhereName.length;i++)
      {
         if (i>0)
            request.append(" and ");
         request.append(columnsWhereName[i]);  // 1 value  == 1 parameter
         request.append("= ?");
      }

      _trace.println(request.toString());
	   PreparedStatement tab = null;
      try 
      {
         tab = con.prepareStatement(request.toString());

         // Values pass through toSQL so CATDate and CATTime bind as java.sql Date and Time.
         for(int i=0;i<columnsWhereValue.length;i++)
            tab.setObject(i + 1 , toSQL(columnsWhereValue[i]) );
         
         tab.executeUpdate();
      }
      catch (Throwable e) { e.printStackTrace(); }
      if (tab != null)
         freeStatement(tab);
      freeConnection(con);
   }

   /**
    * Each row of values must list its cells in the order of the columns returned by
    * table.getColumns(columnsName). One prepared statement is reused for every row and each row is
    * executed on its own; a failing row is printed and the loop moves on, and the rows executed so
    * far are committed together when freeConnection runs.
    */
   public void insert(CATTable table, String[] columnsName, Object[][] values)
   {   
		Connection con = getConnection();
		if (con == null)
			return;

      createTable(con,table);

      PreparedStatement statement = null;

      CATColumn []columns = table.getColumns(columnsName);

      try 
      {
         StringBuffer sqlRequest = new StringBuffer();
         sqlRequest.append("insert into ");
         sqlRequest.append(table.getName());
         sqlRequest.append(" (");
         for(int i=0;i<columns.length;i++)
         {
            if (i>0)
               sqlRequest.append(", ");
            sqlRequest.append(columns[i].getName());  // 1 value  == 1 parameter
         }
         sqlRequest.append(") values (");
         for(int i=0;i<columns.length;i++)
         {
            if (i>0)
               sqlRequest.append(", ");
            sqlRequest.append("?");  // 1 value  == 1 parameter
         }
         sqlRequest.append(")");

         _trace.println(sqlRequest.toString());

		   statement = con.prepareStatement(sqlRequest.toString());

			ByteArrayInputStream bis;
         for(int i=0;i<values.length;i++)
         {
            try
            {
				   for(int j=0;j<columns.length;j++)
               {
						// Byte arrays are bound as a stream with an explicit length instead of
						// through setObject, so blob columns receive the raw bytes.
						if (values[i][j] instanceof byte[])
						{
							byte [] ba = (byte [])values[i][j];
							bis = new ByteArrayInputStream(ba);
							statement.setBinaryStream(j+1, bis, ba.length);
						}
						else
                     statement.setObject(j+1, toSQL(values[i][j]));
               }
               statement.executeUpdate();
            }
            catch (Throwable e) { e.printStackTrace(); }
         }
      }
      catch(Throwable x)
      {
         x.printStackTrace();
      }
      finally
      {
			if (statement != null)
         {
					freeStatement(statement);
         }
         if (con != null)
         {
				freeConnection(con);
         }
      }
   }

   /**
    * Returns null when there is no pool or the pool fails. Auto-commit is turned off, so nothing a
    * caller writes is committed until freeConnection commits it.
    */
   protected Connection getConnection()
   {
		if (_pool == null)
         return null;

		Connection con = null;
		try 
      {
			con = _pool.get();

			con.setAutoCommit(false);
		}
      catch(Throwable e) 
      { 
			e.printStackTrace(); 
			con = null; 
      }
		return con;
	}

	/**
	 * Commits and then hands the connection back to the pool. A commit failure is printed only
	 * when the transaction manager is inactive, and the release is attempted whether or not the
	 * commit succeeded.
	 */
	protected void freeConnection(Connection con)
   {
		try 
      { 
         try 
         { 
            con.commit(); 
         }
         catch (Throwable ex) 
         { 
            if (!CATTransactionManager._activateTxManager) 
               ex.printStackTrace(); 
         }
			_pool.release(con); 
      }
		catch(Throwable e) 
      { 
         e.printStackTrace(); 
      }
	}

	/**
	 * Returns null instead of throwing when the statement cannot be created.
	 */
	protected Statement getStatement(Connection con)
   {
		try 
      {
			return con.createStatement();
		}
      catch(Throwable e) 
      { 
			e.printStackTrace(); 
		}
		return null;
	}

	/**
	 * Close errors are printed and not rethrown, so callers can still release the connection
	 * afterwards.
	 */
	protected void freeStatement(Statement st)
   {
		try 
      { 
			st.close(); 
		}
      catch(Throwable e) 
      { 
			e.printStackTrace();
		}
	}

   /**
    * Each table is checked at most once per connection object: it is recorded in _testedTables
    * before the existence check, so a failed create is not retried. Join tables return before
    * being recorded and are never created here. A metadata error is printed and creation is
    * attempted anyway.
    */
   protected void createTable(Connection con,CATTable table)
   {
      // Check if table already tested and existing.
      if (_testedTables.contains(table))
         return;

		if (table instanceof CATJoinTable)
			return;

      _testedTables.put(table, table);

      // Check if table already exists.
      try
      {
         if(con.getMetaData().tableExists(table.getName()))
            return;
      }
      catch(SQLException x)
      {
         x.printStackTrace();
      }

      Statement statQuery = null;
      try
		{
			// On DB2 blob columns use the distinct type catblob, which must exist before a create
			// table can refer to it.
			if (_db2)
			{
				createCATBlob(con);
			}

			statQuery = con.createStatement();
			StringBuffer stringBuf = new StringBuffer ();
			stringBuf.append ("create table ");
			stringBuf.append (table.getName());
			stringBuf.append (" ( ");
			// Types map per column kind: String to varchar(maxLength), Integer and Boolean to int,
			// Short to smallint, Date to date, Time to time, Float to float; Double is double on
			// DB2 and NUMBER elsewhere, Long bigint or long, Blob catblob or blob. A column of
			// another kind gets its name with no type. Example: a string column name of max length
			// 40 and an int id give "create table T ( name varchar(40), id int )".
			for (int i = 0; i < table.getColumns().length; ++ i) 
			{
				stringBuf.append (table.getColumns()[i].getName());
				stringBuf.append (" ");
				if (table.getColumns()[i] instanceof CATColumnString)
				{
					stringBuf.append ("varchar(");
					stringBuf.append (((CATColumnString) table.getColumns()[i]).getMaxLength());
					stringBuf.append (")");
				}
				else if (table.getColumns()[i] instanceof CATColumnInteger)
				{
					stringBuf.append ("int");
				}
				else if (table.getColumns()[i] instanceof CATColumnDouble)
				{
					if (_db2)
					{
						stringBuf.append ("double");
					}
					else
					{
						stringBuf.append ("NUMBER");
					}
				}
				else if (table.getColumns()[i] instanceof CATColumnFloat)
				{
					stringBuf.append ("float");
				}
				else if (table.getColumns()[i] instanceof CATColumnBoolean)
				{
					stringBuf.append ("int");
				}
				else if (table.getColumns()[i] instanceof CATColumnShort)
				{
					stringBuf.append ("smallint");
				}
				else if (table.getColumns()[i] instanceof CATColumnLong)
				{
					if (_db2)
					{
						stringBuf.append ("bigint");
					}
					else
					{
						stringBuf.append ("long");
					}
				}
				else if (table.getColumns()[i] instanceof CATColumnDate)
				{
					stringBuf.append ("date");
				}
				else if (table.getColumns()[i] instanceof CATColumnTime)
				{
					stringBuf.append ("time");
				}
				else if (table.getColumns()[i] instanceof CATColumnBlob)
				{
					String blobName;
					if (_db2)
					{
						blobName = "catblob";
					}
					else
					{
						blobName = "blob";
					}
					stringBuf.append (blobName);
				}
				if (i < table.getColumns().length - 1)
					stringBuf.append (", ");
			}
			stringBuf.append (" )");
			String request = stringBuf.toString ();
			_trace.println(request);
			statQuery.executeUpdate(request);
		}
		catch (Throwable e)
		{
            // Some exceptions carry no message, so toString is used to still search for the codes
            // below.
            String msg = e.getMessage ();
            if (msg == null)
                msg = e.toString();
            // The DB2 and Oracle codes for an existing object are treated as success, so a table
            // that exists despite the metadata check is not reported as an error.
            if (msg != null && msg.indexOf ("SQL0601N") >= 0)
            {
				/* Table already exist */
			}
            else if (msg != null && msg.indexOf ("ORA-00955") >= 0)
            {
				/* Table already exist */
			}
			else
				e.printStackTrace ();
		}
		finally
		{
			try
			{
				if (statQuery != null)
					statQuery.close ();
			}
			catch (Throwable e)
			{
            e.printStackTrace();
			}
		}
   }

	/**
	 * Makes sure the DB2 distinct type catblob exists, at most once per connection object. It
	 * first looks the type up in the SYSCAT.DATATYPES catalog and creates it as BLOB (500K) only
	 * when absent. The flag is set only when the lookup finds the type or creation succeeds, so a
	 * failed creation is tried again at the next table creation.
	 */
	private void createCATBlob(Connection con)
	{
		if (_isCATBlobCreated)
			return;

		String request = new String 
               (  "select typename "
				+ "from SYSCAT.DATATYPES "
				+ "where typename like 'CATBLOB'"
			   );
		PreparedStatement st = null;
		try
		{
			st = con.prepareStatement(request);
			ResultSet set = st.executeQuery();
			if (set.next())
			{
				_isCATBlobCreated = true;
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (st != null)
			{
				try
				{
					st.close();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
				st = null;
			}
		}

		if (!_isCATBlobCreated)
		{
			request =   "CREATE DISTINCT TYPE catblob "
					  + "AS BLOB (500K)";
			st = null;
			try
			{
				st = con.prepareStatement(request);
				st.executeUpdate();
				_isCATBlobCreated = true;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (st != null)
				{
					try
					{
						st.close();
					}
					catch (Throwable e)
					{
						e.printStackTrace();
					}
					st = null;
				}
			}
		}
	}

	/**
	 * Verifies the pool can hand out a connection: throws with the stored error when there is no
	 * pool and with a fixed message when the pool returns null; a connection obtained is released
	 * at once without a commit.
	 */
	public void check()
	{
      Connection con = null;
      if(_pool == null)
         throw new RuntimeException(_error);
      try
      {
         con = _pool.get();
			if(con == null)
				throw new RuntimeException("No database connection available");
         _pool.release(con);
         // Cleared after the release so the finally block releases only when the try exited before
         // reaching this point.
         con = null;
      }
      finally
      {
         // Connection not properly closed.
         if (con != null)
   			_pool.release(con);
      }
	}

	/**
	 * CATDate and CATTime become java.sql.Date and Time built from their getTime value, byte
	 * arrays become a ByteArrayInputStream, and anything else, null included, passes through
	 * unchanged.
	 */
	protected Object toSQL(Object value)
	{
		if (value instanceof CATDate)
			return new Date(((CATDate)value).getTime());
		else if (value instanceof CATTime)
			return new Time(((CATTime)value).getTime());
		else if (value instanceof byte[])
			return new ByteArrayInputStream((byte[])value);
		else
			return value;
	}

	/**
	 * Resolves the where, select and order-by names to column objects through the table and
	 * delegates. operators holds indices into SQL_COMPARATORS parallel to whereNames, or null for
	 * equality everywhere; ascending is parallel to orderByNames, or null for all ascending.
	 */
	public CATResultSet selectExt(CATTable table,String [] whereNames, int []operators,Object [] values,String [] selectNames,boolean distinct, String []orderByNames, boolean []ascending)
	{
		return selectExt(table, table.getColumns(whereNames), operators, values, table.getColumns(selectNames), distinct, table.getColumns(orderByNames), ascending);
	}

   /**
    * On success the result set, statement and connection all pass to the returned
    * CATJDBCResultSet, which keeps the connection open; on any failure null is returned and the
    * finally block closes whatever is still held here.
    */
   private CATResultSet selectExt(CATTable table,CATColumn [] whereColumns,int []operators,Object [] values,CATColumn []selectColumns,boolean distinct,CATColumn []orderByColumns, boolean []ascending)
	{
		Connection con = getConnection();
		if (con == null)
			return null;

      createTable(con,table);

      // Two queries are built side by side with the same from and where clauses, so the same
      // values bind to both in the same positions. Only the data query gets the select list and
      // the order by; a distinct query is counted over the data query itself.
      StringBuffer countRequest = new StringBuffer();

      countRequest.append("select count(");

		StringBuffer sqlRequest = new StringBuffer();
      sqlRequest.append("select ");

      PreparedStatement tab = null;

      ResultSet rs  = null;
      CATJDBCResultSet myRs = null;

      try
      { 
		// Precompute parameter table.
		boolean dointable = false;
		Vector joins = null;
		Vector vtables = null;

		// For a join table, the tables actually touched are gathered from the where and select
		// columns in first-seen order without duplicates. Join conditions are needed only when two
		// or more are touched, and a pair is kept when both its tables are in the list. Example:
		// joins A-B and B-C with columns only from A and B give tables [A, B] and joins [A-B].
		if (table instanceof CATJoinTable)
		{
			vtables = new Vector ();
			if (whereColumns != null)
				for (int i = 0; i < whereColumns.length; ++ i)
					if (!vtables.contains(whereColumns[i].getTable()))
					{
						vtables.addElement(whereColumns[i].getTable());
					}
			if (selectColumns != null)
				for (int i = 0; i < selectColumns.length; ++ i)
					if (!vtables.contains(selectColumns[i].getTable()))
					{
						vtables.addElement(selectColumns[i].getTable());
					}
	
			if (vtables.size() >= 2)
			{
	
				dointable = true;
				joins = new Vector ();
				for (int i = 0; i < ((CATJoinTable) table).getJoin().length; ++ i)
				{
					CATColumn[] theJoin = ((CATJoinTable) table).getJoin()[i];
					CATTable handleur = theJoin[0].getTable();
					CATTable douille = theJoin[1].getTable();
					if (vtables.contains(handleur) && vtables.contains(douille))
						joins.addElement(theJoin);
				}
			}
		}
		// End of precomputing parameter table.

         if (distinct)
         {
            sqlRequest.append("distinct ");
         }
         countRequest.append(" * ");

   		if (selectColumns != null)
   		{
   			for(int i=0;i<selectColumns.length;i++)
   			{
   				if (i>0)
   					sqlRequest.append(", ");
   				if (table instanceof CATJoinTable)
   				{
   					sqlRequest.append(selectColumns[i].getTable().getName()).append(".").append(selectColumns[i].getName());
   					String alias = ((CATJoinTable) table).getAlias(selectColumns[i]);
   					if (alias != null)
   						sqlRequest.append(" as ").append(alias);
   				}
   				else
   					sqlRequest.append(selectColumns[i].getName());
   			}
   		}
   		else
   			sqlRequest.append(" * ");

         countRequest.append(")");

         // Add table block.
         countRequest.append(" from ");
 			sqlRequest.append(" from ");

			if (table instanceof CATJoinTable)
			{
				// The plain comma list applies when no join conditions are needed, when the join
				// is not outer, or on Oracle; the last two cases put the conditions in the where
				// clause further down.
				if (!dointable || !((CATJoinTable) table).isOuter() || _oracle)
				{
					for (int i = 0; i < vtables.size(); ++ i)
					{
						if (i > 0)
						{
							countRequest.append(", ");
							sqlRequest.append(", ");
						}
						countRequest.append(((CATTable) (vtables.elementAt(i))).getName());
						sqlRequest.append(((CATTable) (vtables.elementAt(i))).getName());
					}
				}
				else
				{
					// With a leading table the query becomes "Lead left outer join X, Y on ...";
					// without one, the first touched table is full outer joined to the rest.
					// Example: leading A, tables [A, B] and pair A.id, B.aid give "from A left
					// outer join B on A.id = B.aid".
					if (((CATJoinTable) table).getLeadingTable() != null)
					{
						countRequest.append(((CATJoinTable) table).getLeadingTable().getName());
						countRequest.append (" left outer join ");
						sqlRequest.append(((CATJoinTable) table).getLeadingTable().getName());
						sqlRequest.append (" left outer join ");
						boolean doit = false;
						for (int i = 0; i < vtables.size(); ++ i)
						{
							if ((CATTable) (vtables.elementAt(i)) != ((CATJoinTable) table).getLeadingTable())
							{
								if (doit)
								{
									countRequest.append(", ");
									sqlRequest.append(", ");
								}
								else
									doit = true;
								countRequest.append(((CATTable) (vtables.elementAt(i))).getName());
								sqlRequest.append(((CATTable) (vtables.elementAt(i))).getName());
							}
						}
					}
					else
					{
						countRequest.append(((CATTable) (vtables.elementAt(0))).getName());
						countRequest.append (" full outer join ");
						sqlRequest.append(((CATTable) (vtables.elementAt(0))).getName());
						sqlRequest.append (" full outer join ");
						for (int i = 1; i < vtables.size(); ++ i)
						{
							if (i > 1)
							{
								countRequest.append(", ");
								sqlRequest.append(", ");
							}
							countRequest.append(((CATTable) (vtables.elementAt(i))).getName());
							sqlRequest.append(((CATTable) (vtables.elementAt(i))).getName());
						}
					}
					countRequest.append (" on ");
					sqlRequest.append (" on ");
					// Every kept pair goes into the single on clause, joined with and.
					for (int i = 0; i < joins.size(); ++ i)
					{
						if (i > 0)
						{
							countRequest.append (" and ");
							sqlRequest.append (" and ");
						}
						CATColumn[] theJoin = (CATColumn[]) (joins.elementAt(i));
						countRequest.append(theJoin[0].getTable().getName()).append(".").append(theJoin[0].getName());
						countRequest.append(" = ");
						countRequest.append(theJoin[1].getTable().getName()).append(".").append(theJoin[1].getName());
						sqlRequest.append(theJoin[0].getTable().getName()).append(".").append(theJoin[0].getName());
						sqlRequest.append(" = ");
						sqlRequest.append(theJoin[1].getTable().getName()).append(".").append(theJoin[1].getName());
					}
				}
			}
			else
			{
				countRequest.append(table.getName());
				sqlRequest.append(table.getName());
			}

   		// Where columns are qualified as table.column, so a name present in several joined tables
   		// stays unambiguous. Each adds exactly one placeholder, which is why values bind at
   		// positions 1 to n in the same order in both queries.
   		if (whereColumns != null && whereColumns.length > 0)
   		{
   			countRequest.append(" where ");
   			sqlRequest.append(" where ");

   			for(int i=0;i<whereColumns.length;i++)
   			{
   				if (i>0)
   				{
   					countRequest.append(" and ");
   					sqlRequest.append(" and ");
   				}
   				countRequest.append(whereColumns[i].getTable().getName()).append(".").append(whereColumns[i].getName());
   				sqlRequest.append(whereColumns[i].getTable().getName()).append(".").append(whereColumns[i].getName());
   				countRequest.append(" ");
   				sqlRequest.append(" ");
   				// Without operator codes every condition uses equality.
   				if(operators == null)
   				{
   					countRequest.append(SQL_COMPARATORS[0]);
   					sqlRequest.append(SQL_COMPARATORS[0]);
   				}
   				else
   				{
   					countRequest.append(SQL_COMPARATORS[operators[i]]);
   					sqlRequest.append(SQL_COMPARATORS[operators[i]]);
   				}
   				countRequest.append(" ?");
   				sqlRequest.append(" ?");
   			}
   		}
				// On Oracle, and for a join that is not outer, the join conditions go into the where
				// clause instead of an on clause. The marker direction depends on which side of the
				// pair the leading table is.
				if (dointable && (_oracle || !((CATJoinTable) table).isOuter()))
				{
					for (int i = 0; i < joins.size(); ++ i)
					{
						CATColumn[] theJoin = (CATColumn[]) (joins.elementAt(i));
						// The first join condition opens the where clause only when no where
						// columns were written.
						String and = (i == 0 && (whereColumns == null || whereColumns.length == 0)) ? " where " : " and ";
						countRequest.append(and);
						sqlRequest.append(and);
						countRequest.append(theJoin[0].getTable().getName()).append(".").append(theJoin[0].getName());
						sqlRequest.append(theJoin[0].getTable().getName()).append(".").append(theJoin[0].getName());

						boolean outer = false;
						boolean left = false;
						
						// Example: with leading table A, pair A.x, B.y writes "A.x =* B.y" and
						// pair B.y, A.x writes "B.y *= A.x"; a pair not touching A gets a plain
						// "=".
						if (theJoin[0].getTable() == ((CATJoinTable) table).getLeadingTable())
						{
							left = true;
							outer = true;
						}
						else if (theJoin[1].getTable() == ((CATJoinTable) table).getLeadingTable())
						{
							left = false;
							outer = true;
						}
						if (outer)
						{
							if (left)
							{
								countRequest.append(" =* ");
								sqlRequest.append(" =* ");
							}
							else
							{
								countRequest.append(" *= ");
								sqlRequest.append(" *= ");
							}
						}
						else
						{
							countRequest.append(" = ");
							sqlRequest.append(" = ");
						}
						countRequest.append(theJoin[1].getTable().getName()).append(".").append(theJoin[1].getName());
						sqlRequest.append(theJoin[1].getTable().getName()).append(".").append(theJoin[1].getName());
					}
				}
         // A distinct query counts the rows of the data query.
         if (distinct)
            countRequest = new StringBuffer("select count(*) from (").append(sqlRequest).append(") c");
         // Appended after the distinct count query was copied from the data query, so that counted
         // subquery carries no ordering.
         if (orderByColumns != null && orderByColumns.length > 0)
   		{
   			sqlRequest.append(" order by ");
            for(int i=0;i<orderByColumns.length;i++)
   			{
   				if (i>0)
   				{
   					sqlRequest.append(", ");
   				}
   				sqlRequest.append(orderByColumns[i].getTable().getName()).append(".").append(orderByColumns[i].getName());
   				// With ascending null every column sorts ascending; a false entry adds desc for
   				// that column only.
   				if (ascending != null && !ascending[i])
   					sqlRequest.append(" desc");
   			}
   		}

         _trace.println("count request: " +  countRequest.toString());
			// Stays -1 when the count query fails or returns no row; the error is printed and the
			// data query still runs, so the result set then carries an unknown count.
			int count = -1;
			try
			{
				tab = con.prepareStatement(countRequest.toString());         
				if (values != null) 
				{
					for(int i=0;i<values.length;i++)
						tab.setObject(i + 1 , toSQL(values[i]) );
				}

				rs = tab.executeQuery();
				if (rs.next())
				{
					count = rs.getInt(1);
				}
				_trace.println(" --> count: " + count);

         rs.close();
				rs = null;
			}
			catch(Throwable e)
			{
				_trace.println(" --> Error while counting request result set.");
				e.printStackTrace();
			}
			// The count statement is closed before tab is reused for the data query.
			freeStatement(tab);

			_trace.println("query request: " +  sqlRequest.toString());
			tab = con.prepareStatement(sqlRequest.toString());

  		   if (values != null) 
   		{
            for(int i=0;i<values.length;i++)
               tab.setObject(i + 1 , toSQL(values[i]) );
         }

         rs = tab.executeQuery();

			// The result set now owns rs, tab and con and receives this connection object, so
			// closing them becomes its job.
			myRs = new CATJDBCResultSet(table,selectColumns,tab,con,rs,this, count);

			// Registered with the current session, if there is one, as a request listener.
			if (CATSession.getCurrentSession() != null)
				CATSession.getCurrentSession().addRequestListener(myRs);

			// Nulling the locals keeps the finally block from closing what the result set now
			// owns.
			rs = null;
			tab = null;
			con = null;
         return myRs;
      }
      catch(Throwable e)
      {
			e.printStackTrace();
			return null;
		}
      finally
		{
			if (rs != null)
			{
				try
				{
					rs.close();
					rs = null;
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
			if (tab != null)
			{
				freeStatement(tab);
				tab = null;
			}
			if (con != null)
			{
				freeConnection(con);
				con = null;
			}
		}
   }

   // The datasource connection pool.
   CATIJDBCConnectionPool _pool = null;
	/**
	 * Set from the JDBC URL prefix; _db2 selects DB2 column types and the catblob type, _oracle
	 * forces comma joins with the conditions in the where clause.
	 */
	private boolean _db2 = false;
	private boolean _oracle = false;
   /**
    * Message of the last failed default-pool construction, reported by check.
    */
   private String _error = null;
   /**
    * Used as a set keyed by table, shared by every operation on this instance, holding the tables
    * already checked or created.
    */
   private Hashtable _testedTables = new Hashtable(); 
	/**
	 * Per instance, so each connection object consults the DB2 catalog on its own.
	 */
	private boolean _isCATBlobCreated = false;
}

package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjsystem.CATDate;
import com.lanvebex.catjsystem.CATSession;
import com.lanvebex.catjsystem.CATTime;
import com.lanvebex.catjsystem.catjsyeventlog.CATEvent;
import com.lanvebex.catjsystem.catjsyeventlog.CATEvent.CATColumnEnum;
import com.lanvebex.catjsystem.catjsyeventlog.CATEventManager;
import com.lanvebex.catjsystem.catjsypersistency.CATColumn;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnDate;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnInteger;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnTime;
import com.lanvebex.catjsystem.catjsypersistency.CATPersistencyManager;
import com.lanvebex.catjsystem.catjsypersistency.CATResultSet;
import com.lanvebex.catjsystem.catjsyreporting.CATIReportingProcessor;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* CATIReportingProcessor implementation to create Reports in Excel/CSV format.
*   Supports output field selection and formatting via parameters to the class,
*   and selection of events via fields in the event logs.
*/
public class CATEventLogQuery extends CATIReportingProcessor
{
	
	private static String SELECT = "select.";
	
	private String _separator = "\t"; // default field separator
	private String _nonavail = "-"; // value written when a field entry is undefined
	SimpleDateFormat _outDateFormat = new SimpleDateFormat ("d/M/yy");
	SimpleDateFormat _outTimeFormat = new SimpleDateFormat ("H:mm:ss");
	
	// Constructor called by reporting framework
	public CATEventLogQuery(CATSession session, Hashtable parameters)
	{
		super(session, parameters);
	}
	
	// This method is required of CATIReportingProcessor subclasses
	@Override
	public String getReportMIMEType()
	{
		// The content is plain separated text, tab-separated by default. It is labelled this way
		// so spreadsheet clients open it.
		return "application/vnd.ms-excel";
	}
	
	// This method is required of CATIReportingProcessor subclasses
	@Override
	@SuppressWarnings("unchecked")
	public void makeReport(OutputStream out) throws IOException
	{
		final char NL = '\n';
		
		// get the database hosting events data
		String[] extTableFields = CATEvent.getExtensionTableFields(); // first field name is for unique Event identifier
		String connectionName = CATEventManager.getImpl(getSession().getEnv()).getConnectionName(); // single connection name for all event logs
		
		// Parameters - convenience process request parameters into values we'll need
		String idField = extTableFields[0];         // name of unique event identifier field
		Vector selectNames = new Vector(); // static fields which are part of the select criteria
		Vector comparators = new Vector(); // statci fields names, comparator and values are all parallel
		Vector selectVals = new Vector();
		Vector extSelectNames = new Vector(); // extension field names which are part of the select criteria
		Vector extSelectCompars = new Vector(); // extension fields names, comparator and values are all parallel
		Vector extSelectVals = new Vector();
		Vector outputNames = new Vector(); // columns to output - static fields
		Vector extOutputNames = new Vector(); // columns to output (names) - extension field
		
		// format parameters
		String f;
		// Each parameter overrides the default only when present. The values are stored in fields,
		// so a second makeReport call on the same instance keeps them.
		if ((f = (String) getParameters().get("format.separator")) != null)
		{
			_separator = f;
		}
		if ((f = (String) getParameters().get("format.nonavail")) != null)
		{
			_nonavail = f;
		}
		if ((f = (String) getParameters().get("format.date")) != null)
		{
			_outDateFormat = new SimpleDateFormat (f);
		}
		if ((f = (String) getParameters().get("format.time")) != null)
		{
			_outTimeFormat = new SimpleDateFormat (f);
		}
		// First Pass -- get list of fields to filter output on -- if none determined, default to all fields
		if ((f = (String) getParameters().get("format.fields")) != null)
		{
			// Tokens are used exactly as written, so "a, b" yields " b". That name does not match
			// a static column and becomes an extension field.
			StringTokenizer tkz = new StringTokenizer (f, ",");
			while (tkz.hasMoreTokens())
			{
				String field = tkz.nextToken();
				// The id column is never listed as an output field. It is handled separately as
				// the pivot key.
				if (field.equals(idField)) continue; // always output this field
				
				CATColumn column = CATEvent.getStaticColumn(field);
				if (column != null) // found the field to output
				{
					// Repeated names are listed once, in the order they first appear.
					if (!outputNames.contains(column))
					{
						outputNames.addElement (column);
					}
				}
				else // assume this is an extension field
				{
					if (!extOutputNames.contains(field))
					{
						extOutputNames.addElement(field);
					}
				}
			}
		}
		
		// Second Pass -- get field names and values which will be used in selecting rows in join table
		//   First is static event fields, second is extension event fields
		Enumeration params = getParameters().keys();
		while (params.hasMoreElements())
		{
			String key = (String) params.nextElement();
			String value = (String) getParameters().get(key);
			
			// select fields
			if (key.startsWith(SELECT))
			{
				String selName = key.substring(SELECT.length());
				String comparator = "eq";
				// A key such as "select.severity.ge" gives field "severity" and comparator "ge".
				// Only the first dot splits, so "select.a.b.c" gives comparator "b.c", which maps
				// to 0 (equal).
				int dotPos = selName.indexOf('.');
				if (dotPos >= 0) // then, compound name
				{
					comparator = selName.substring(dotPos + 1);
					selName = selName.substring(0, dotPos);
				}
				if (selName.equals(idField)) continue; // don't add as select or output fields -- always output
				
				CATColumn cln = CATEvent.getStaticColumn(selName);
				if (cln != null) // field defined as select criterion is static
				{
					if (cln instanceof CATColumnEnum)
					{
						CATColumnEnum colEnum = (CATColumnEnum) cln;
						Short sval = colEnum.getValue(value);
						if (sval == null)
						{
							System.out.println("Unknown Type: " + value);
							throw new IOException("Unknown Type: " + value);
						}
						else // was found
						{
							comparators.addElement(comparator);
							selectNames.addElement(cln);
							// Enum criteria and enum results are handled as Integer. fieldToString
							// casts enum values back to Integer before looking up the item name.
							selectVals.addElement (new Integer(sval.intValue())); // looks like numeric comparisons are to integer
						}
					}
					else if (cln instanceof CATColumnDate)
					{
						try
						{
							// The value must parse with the default-locale date-time format, so it
							// needs both a date and a time part. A value that fails to parse is
							// logged and fails the report.
							Date dt = DateFormat.getDateTimeInstance().parse(value);
							CATDate dval = new CATDate (dt);
							comparators.addElement(comparator);
							selectNames.addElement(cln);
							selectVals.addElement(dval);
						}
						catch (ParseException p)
						{
							System.out.println("Time field value not recognized as a date: " + value);
							throw new IOException("Time field value not recognized as a date: " + value);
						}
						catch (java.lang.Exception h)
						{
							System.out.println("Time field comparator unknown: " + comparator);
						}
					}
					else if (cln instanceof CATColumnTime)
					{
						try
						{
							Date dt = DateFormat.getDateTimeInstance().parse(value);
							CATTime tval = new CATTime (dt);
							comparators.addElement(comparator);
							selectNames.addElement(cln);
							selectVals.addElement(tval);
						}
						catch (ParseException p)
						{
							System.out.println("Time field value not recognized as a date: " + value);
							throw new IOException("Time field value not recognized as a date: " + value);
						}
						catch (java.lang.Exception h)
						{
							System.out.println("Time field comparator unknown: " + comparator);
						}
					}
					else if (cln instanceof CATColumnInteger)
					{
						try
						{
							// A non-numeric value is logged and fails the report, as the
							// criterion cannot be applied.
							Integer ival = new Integer (value);
							comparators.addElement (comparator);
							selectNames.addElement (cln);
							selectVals.addElement (ival);
						}
						catch (NumberFormatException e)
						{
							System.out.println(selName + " field value not recognized as a Long: " + value);
							throw new IOException(selName + " field value not recognized as a Long: " + value);
						}
						catch (java.lang.Exception h)
						{
							System.out.println(selName + " field comparator unknown: " + comparator);
						}
					}
					else // catch-all -- e.g. string fields
					{
						comparators.addElement(comparator);
						selectNames.addElement(cln);
						selectVals.addElement(value);
					}
				}
				else // assume selection field is in the Extension table
				{
					// Names not found among the static columns are taken as extension names
					// without any check.
					extSelectNames.addElement(selName);
					extSelectVals.addElement(value);
					extSelectCompars.addElement(comparator);
				}
			}
		}
		
		
		// final setup: get lists of columns to output - if not previously set by format.fields parameter
		if (outputNames.size() == 0 && extOutputNames.size() == 0) // if these are both zero, none were set by parameters
		{
			CATColumn[] cols = CATEvent.getStaticTableDef().getColumns();
			// Column 0 of the static table is skipped, so it is never written in the default
			// output.
			for (int i = 1; i < cols.length; i++)
			{
				outputNames.addElement(cols[i]);
			}
			// extension field names
			String[] flds = CATEvent.getExtensionFields(connectionName);
			for (int i = 0; i < flds.length; i++)
			{
				extOutputNames.addElement(flds[i]);
			}
		}
		
		// Query Join Table of Events and Select Data from Each Found Event
		// Pivot the Returned Rows to get one line per event
		//   output first line to define column headings;
		//   output rows iterating through rows returned by the Join (Event-Extension) Table
		
		boolean extFields = true; // whether extension fields are selected or output
		int firstCol = 0; // index of the first static field written in each row
		int staticCount = outputNames.size(); // this is the number of static fields in the output
		int keyCol = 0; int valCol = 0;
		
		if (extSelectNames.size() == 0 && extOutputNames.size() == 0)
		{
			extFields = false;
		} else // at least one of them is greater than zero
		{
			// With extension fields, each join row holds the event id at index 0, then the static
			// columns, then the key and value columns. For example, with 3 static fields the
			// columns are [id, s1, s2, s3, key, val], so keyCol is 4 and valCol is 5. Static
			// fields are then read from indexes firstCol to firstCol + staticCount - 1.
			firstCol = 1; // event id leads each Join Table row but is not written
			outputNames.insertElementAt(CATEvent.getExtensionTableDef().getColumns()[0], 0);
			keyCol = outputNames.size();
			valCol = keyCol + 1;
			outputNames.addElement(CATEvent.getExtensionTableDef().getColumns()[1]);
			outputNames.addElement(CATEvent.getExtensionTableDef().getColumns()[2]);
		}
		
		// Convert the Vectors to String Arrays
		// Create vector of selection field names for select request
		String[] selectNamesArray = new String [selectNames.size()];
		for (int i = 0; i < selectNames.size(); i++) // convert vector to column names
		{
			CATColumn cln = (CATColumn) selectNames.elementAt(i);
			selectNamesArray[i] = cln.getName();
		}
		
		// Create vector of values for selction test
		Object[] selectValsArray = new Object [selectVals.size()];
		selectVals.copyInto(selectValsArray);
		
		// Create vector of Integer codes for relations (comparators) in the event selection criteria
		int[] relations = new int [comparators.size()];
		for (int i = 0; i < comparators.size(); i++)
		{
			String relation = (String) comparators.elementAt(i);
			// If a comparator matches none of these, its entry keeps 0 from the new array.
			if (relation.equals("lt")) relations[i] = 2;
			if (relation.equals("le")) relations[i] = 1;
			if (relation.equals("gt")) relations[i] = 3;
			if (relation.equals("ge")) relations[i] = 4;
			if (relation.equals ("like")) relations[i] = 6;
			if (relation.equals("ne")) relations[i] = 5;
			// any other comparator stays 0, i.e. equal
		}
		
		// Ids of the events that meet every extension criterion (null when there is none): each
		// criterion is a query of the extension table on the field's name and value.
		Hashtable extIds = null;
		for (int i = 0; i < extSelectNames.size(); i++)
		{
			int relation = java.util.Arrays.asList("eq", "le", "lt", "gt", "ge", "ne", "like").indexOf(extSelectCompars.elementAt(i));
			CATResultSet ers = CATPersistencyManager.getConnection(connectionName).selectExt(CATEvent.getExtensionTableDef(),
				new String[]{extTableFields[1], extTableFields[2]}, new int[]{0, Math.max(relation, 0)},
				new Object[]{extSelectNames.elementAt(i), extSelectVals.elementAt(i)}, new String[]{idField}, false, null, null);
			Hashtable ids = new Hashtable();
			while (ers.next())
			{
				Object id = ers.getRow()[0];
				if (extIds == null || extIds.containsKey(id)) ids.put(id, id);
			}
			ers.close();
			extIds = ids;
		}
		
		// Create vector of fields to return from the event logs
		String[] returnNamesArray = new String [outputNames.size()];
		for (int i = 0; i < outputNames.size(); i++) // convert vector to column names
		{
			CATColumn col = (CATColumn) outputNames.elementAt(i);
			returnNamesArray[i] = col.getName();
		}
		
		// generate headers for report - iterate across fields
		boolean firstTime = true;
		
		// The headers cover only the static fields and extension names. The leading id column and
		// the key and value columns get no heading.
		for (int i = firstCol; i < firstCol + staticCount; i++)
		{
			if (firstTime)
			{
				firstTime = false;
			}
			else
			{
				// getBytes uses the platform default charset, so non-ASCII names depend on the
				// server's encoding.
				out.write(_separator.getBytes());
			}
			out.write(returnNamesArray[i].getBytes());
		}
		// extension field headers
		for (int i = 0; i < extOutputNames.size(); i++)
		{
			if (firstTime)
			{
				firstTime = false;
			}
			else
			{
				out.write(_separator.getBytes());
			}
			out.write(((String) extOutputNames.elementAt(i)).getBytes());
		}
		out.write(NL);
		
		
		// log the query parameters
		System.out.println("Select: " + toString (selectNamesArray) + " - comps: " + toString (comparators) + " - values: " + toString (selectValsArray));
		System.out.println("Return: " + toString (returnNamesArray));
		System.out.println("Extension Select: " + toString(extSelectNames) + " - values: "
			+ toString(extSelectVals));
		System.out.println("Extension Return: " + toString(extOutputNames));
		
		// Perform the query
		long startTime = System.currentTimeMillis(); // start timing
		CATResultSet rs = CATPersistencyManager.getConnection(connectionName).selectExt(CATEvent.getJoinTableDef(), selectNamesArray,
			relations, selectValsArray, returnNamesArray, false,
			new String[]{idField}, null);
		
		long qTime = System.currentTimeMillis() - startTime;
		long wTime = 0;
		int rowCount = 0; // number of rows processed
		
		if (extFields)
		{
			Object next [] = null;
			Object current [] = null;
			String currID = null;
			Hashtable dict = new Hashtable();
			// With an empty result, current stays null and only the header line is written.
			while ((current == null) && rs.next()) // read first row of an event that meets the extension criteria
			{
				current = rs.getRow();
				if ((extIds != null) && !extIds.containsKey(current[0]))
				{
					current = null;
					continue;
				}
				currID = (String) current[0];
				dict.clear();
				// A row whose key or value is null adds nothing to dict, so that event's field is
				// written as _nonavail.
				if ((current[keyCol] != null) && (current[valCol] != null))
					dict.put (current[keyCol], current[valCol]);
			}
			while (current != null)
			{
				// This counts every join row, including rows merged into an earlier event. In the
				// plain branch it counts one per event.
				rowCount++;
				next = null;
				while ((next == null) && rs.next()) // rows of events that fail an extension criterion are passed over
				{
					next = rs.getRow();
					if ((extIds != null) && !extIds.containsKey(next[0])) next = null;
				}
				// This pivot merges only consecutive rows that share an id, so rows of one event
				// must arrive together. If the same id shows up again later, it starts a second
				// output line.
				if ((next != null) && (next[0].equals(currID)))
				{
					if ((next[keyCol] != null) && (next[valCol] != null))
						dict.put(next[keyCol], next[valCol]);
					// A merged row writes nothing yet. The line for an event is written only once
					// a row with a different id, or the end of the result, is reached.
					continue;
				}
				
				long t1 = System.currentTimeMillis();
				firstTime = true;
				// output the static fields
				for (int i = firstCol; i < firstCol + staticCount; i++)
				{
					if (firstTime)
					{
						firstTime = false;
					}
					else
					{
						out.write(_separator.getBytes());
					}
					out.write(fieldToString((CATColumn) outputNames.elementAt(i), current[i]).getBytes());
				}
				for (int i = 0; i < extOutputNames.size(); i++)
				{
					if (firstTime)
					{
						firstTime = false;
					}
					else
					{
						out.write(_separator.getBytes());
					}
					// The lookup matches only when the key column values equal the requested
					// extension names.
					Object val = dict.get(extOutputNames.elementAt(i));
					if (val == null)
					{
						out.write(_nonavail.getBytes());
					}
					else
					{
						out.write(val.toString().getBytes());
					}
				}
				out.write(NL);
				
				wTime += (System.currentTimeMillis() - t1);
				
				// The row already read ahead becomes the new current event, so dict is reset and
				// refilled from that row before the loop reads further.
				current = next;
				if (current != null)
				{
					dict.clear();
					currID = (String) current[0];
					if ((current[keyCol] != null) && (current[valCol] != null))
						dict.put (current[keyCol], current[valCol]);
				}
			} // end of while loop iterating over all extension table rows
		}
		else // no extension fields
		{
			while (rs.next())
			{
				rowCount++;
				Object row[] = rs.getRow();
				if (row != null)
				{
					long t1 = System.currentTimeMillis();
					// In this branch firstCol is 0, so every returned column is written. The row
					// length is taken to match outputNames.
					for (int i = firstCol; i < row.length; i++)
					{
						if (i > firstCol) out.write(_separator.getBytes());
						out.write(fieldToString((CATColumn) outputNames.elementAt(i), row[i]).getBytes());
					}
					out.write(NL);
					wTime += (System.currentTimeMillis() - t1);
				}
			}
		} // end of block for no extension fields
		
		// clean-up;
		rs.close();
		
		System.out.println(" ... total time: " + (System.currentTimeMillis() - startTime) + " ms for " + rowCount + " events");
		System.out.println(" ... query: " + qTime + " ms");
		System.out.println(" ... write time: " + wTime + " ms");
	}
	
	// Format the field value as a string
	//   static Fields are stored as Integers (except dates) - generate name on output
	private String fieldToString(CATColumn cln,Object val)
	{
		if (val == null)
		{
			return _nonavail;
		}
		else if (cln instanceof CATColumnDate)
		{
			// Date and time values come back as CATDate and CATTime, which the output formats
			// format directly.
			CATDate date = (CATDate) val;
			return _outDateFormat.format(date);
		}
		else if (cln instanceof CATColumnTime)
		{
			CATTime time = (CATTime) val;
			return _outTimeFormat.format(time);
		}
		else if (cln instanceof CATColumnEnum)
		{
			// The value is narrowed to short to match the enum's item lookup.
			short nval = ((Integer) val).shortValue();
			CATColumnEnum colEnum = (CATColumnEnum) cln;
			return colEnum.getItem(nval);
		}
		else // default -- works for catch-all and String types
		{
			return val.toString();
		}
	}
	
	
	// private diagnostic method to write out array list
	private static String toString (Object[] objects)
	{
		// A null array prints as "null". Null elements print as "null" through string
		// concatenation.
		if (objects == null) return "null";
		StringBuffer sb = new StringBuffer ("{");
		for (int i = 0; i < objects.length; i++)
		{
			if (i > 0) sb.append(", ");
			sb.append("" + objects[i]);
		}
		sb.append("}");
		return sb.toString();
	}
	
	// diagnostic method -- same function for vectors
	private static String toString (Vector objects)
	{
		if (objects == null) return "null";
		StringBuffer sb = new StringBuffer ("{");
		for (int i = 0; i < objects.size(); i++)
		{
			if (i > 0) sb.append(", ");
			sb.append("" + objects.elementAt(i));
		}
		sb.append("}");
		return sb.toString();
	}
}

/*
 * Builds an event-log query form and turns it into a reporting URL. One table lists every event
 * column after the first, plus the connection's extension fields, and its ticked rows become
 * filters. A second table picks which fields the report returns. Both tables read and write the
 * same list of FieldSelection entries, keyed by row index. Clicking a row loads its entry into the
 * editor widgets, and applying writes them back. onQuery builds the link, and the handlers that
 * change selections hide it again. onCreate must succeed first, because it fills the list the
 * other methods index into.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATCellActionNotification;
import com.lanvebex.catjdialog.CATComboBox;
import com.lanvebex.catjdialog.CATDialog;
import com.lanvebex.catjdialog.CATDialogError;
import com.lanvebex.catjdialog.CATDocumentManager;
import com.lanvebex.catjdialog.CATKeyTableModel;
import com.lanvebex.catjdialog.CATMenuNotification;
import com.lanvebex.catjdialog.CATNotification;
import com.lanvebex.catjdialog.CATSimpleMenuModel;
import com.lanvebex.catjdialog.CATTable;
import com.lanvebex.catjdialog.CATTextField;
import com.lanvebex.catjdialog.CATWebLink;
import com.lanvebex.catjsystem.CATServletManager;
import com.lanvebex.catjsystem.catjsyeventlog.CATEvent;
import com.lanvebex.catjsystem.catjsyeventlog.CATEventManager;
import com.lanvebex.catjsystem.catjsyeventlog.CATEventManagerImpl;
import com.lanvebex.catjsystem.catjsypersistency.CATColumn;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnDate;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnInteger;
import com.lanvebex.catjsystem.catjsypersistency.CATColumnString;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * Serves as the key model of the selection table, with columns for name, type, comparator and
 * value, and also receives that table's callbacks.
 */
public class CATEventLogQueryController extends CATKeyTableModel
{
	public CATTextField		_SelectField;
	public CATComboBox		_SelectComparator;
	public CATTextField		_SelectValue;
	public CATComboBox		_SelectEnum;
    public CATTable         _SelectTable;
    public CATTable		    _ReturnTable;  
    
    public CATTextField		_SelectFormat;
    public CATTextField     _OutDateFormat;
    public CATTextField		_OutTimeFormat;
	public CATWebLink		_QueryLink;
	
	/**
	 * Defaults shown in the output-format boxes at creation; onQuery replaces them with whatever
	 * patterns the user typed.
	 */
	private SimpleDateFormat outDateFormat = new SimpleDateFormat("d/M/yy");
	private SimpleDateFormat outTimeFormat = new SimpleDateFormat("H:mm:ss");

	private ReturnFieldsModel _returnModel;
	/**
	 * FieldSelection entries whose index is the row key in both tables, so their order must not
	 * change after onCreate; null if onCreate stopped early.
	 */
	private Vector _fields;
	
	/**
	 * Offered for string, extension and enum fields, so those entries can only hold comparator
	 * index 0.
	 */
	private static String[] EQUAL_CMP_ITEMS = new String[] { "==" };
	/**
	 * Offered for integer and date fields; the stored comparator is an index into this array.
	 */
	private static String[] ALL_CMP_ITEMS = new String[] { "==", "<", "<=", ">=", ">" };
	/**
	 * Indexes 0 to 4 line up with ALL_CMP_ITEMS, so comparator 2 ("<=") is sent as "le".
	 */
	private static String[] ALL_CMP_QUERY = new String[] { "eq", "lt", "le", "ge", "gt", "ne", "like" };

	public void onCreate(CATDialog dialog, CATNotification notification, Object data) 
	{
		CATEventManagerImpl ev_mgr = CATEventManager.getImpl(dialog.getSession().getEnv());
		// Extension fields are looked up per connection, so without a connection name the dialog
		// is unstacked and nothing below is initialised.
		if (ev_mgr.getConnectionName()==null)
		{
			CATDocumentManager dm = CATDocumentManager.getDocumentManager(dialog);
			dm.unstack();
			dm.MessageBox("EventLog Services not initialized", "EventLog Services has no connection definition. Cannot perform query.", 1);
			return;
		}

		// Initialize selection fields
		_fields = new Vector();
		CATColumn[] fields = CATEvent.getStaticTableDef().getColumns();
	    // Starts at 1, so the first column of the event table definition is never offered.
	    for(int i=1; i<fields.length; i++)
	    {
			FieldSelection fs = new FieldSelection(fields[i]);
			_fields.addElement(fs);
	    }
		String[] list = CATEvent.getExtensionFields(ev_mgr.getConnectionName());
		for(int i=0; i<list.length; i++)
		{
			// Extension fields are always modelled as string columns, so they get free text and
			// equality only.
			FieldSelection fs = new FieldSelection( new CATColumnString(list[i], 0));
			_fields.addElement(fs);
		}

		// Initialize selection editor
		_SelectComparator.setItems(EQUAL_CMP_ITEMS);
		_SelectEnum.setVisibility(false);
		// The field name box is display-only; edit() is the only writer, and onSetSelect uses it
		// to find the entry being edited.
		_SelectField.setEnable(false);
		
		// Initialize output format
		_OutDateFormat.setText(outDateFormat.toPattern());
		_OutTimeFormat.setText(outTimeFormat.toPattern());
		
		// Hide query link
		invalidateQuery();
		
		// Initialize selection and return tables
		_returnModel = new ReturnFieldsModel(this);
		_SelectTable.setKeyModel(this);
		_SelectTable.setSelectionMode(0);
		_ReturnTable.setKeyModel(_returnModel);
		_ReturnTable.setSelectionMode(0);
        _ReturnTable.setToolbar(new CATSimpleMenuModel( _ReturnTable, new String[] { "SelectAllMI", "DeselectAllMI"}));
        // Routes SelectAllMI and DeselectAllMI to onToolbarCommand below.
        _ReturnTable.addCallback(_ReturnTable.getToolbarNotification(),this,"onToolbarCommand",null);
	}
	
	public void onToolbarCommand(CATDialog dialog, CATNotification notification, Object data)
	{
		CATMenuNotification mnu = (CATMenuNotification)notification;
		if ( mnu.getCommand().equals("SelectAllMI") )
		{
			// setSelectionAll refreshes the return table itself, so only the link needs hiding
			// here.
			_returnModel.setSelectionAll(true);
			invalidateQuery();
		}
		else if ( mnu.getCommand().equals("DeselectAllMI") )
		{
			_returnModel.setSelectionAll(false);
			invalidateQuery();
		}
	}
	
	private void invalidateQuery()
	{
		_QueryLink.setVisibility(false);
	}
	
	/**
	 * Applies the editor widgets to the entry named in the field box, which is the row last loaded
	 * by edit(). Only the first entry with that name is updated. A failed update throws before any
	 * field is assigned, so the entry keeps its previous state and only a message box appears.
	 */
	public void onSetSelect(CATDialog dialog, CATNotification notification, Object data)
	{
		invalidateQuery();
		for(int i=0; i<_fields.size(); i ++)
		{
			FieldSelection fs = (FieldSelection)_fields.elementAt(i);
			if(fs._column.getName().equals(_SelectField.getText()))
			{
				try
				{
					fs.update();
				}
				catch(CATDialogError e)
				{
					CATDocumentManager dm = CATDocumentManager.getDocumentManager(dialog);
					dm.MessageBox(
						e.getMessageClass(), 
						e.getMessageDetails(), 1);
				}
				break;
			}
		}
	}
	
	public void onCellAction(CATDialog dialog, CATNotification n, Object data) 
	{
    	int col = ((CATCellActionNotification)n).getSelection()._column;
    	int row = ((CATCellActionNotification)n).getSelection()._row;
    	// Column 0 is the filter checkbox; setState clears the value when it is unticked. The row
    	// is then loaded into the editors whatever column was clicked.
    	if(col == 0)
    	{
	   		String key = Integer.toString(row);
			setState(key, col, ! getState(key, col));
			invalidateQuery();
    	}
    	FieldSelection fs = (FieldSelection)_fields.elementAt(row);
    	fs.edit();
   	}

	public void onReturnCell(CATDialog dialog, CATNotification n, Object data) 
	{
		int col = ((CATCellActionNotification)n).getSelection()._column;
    	int row = ((CATCellActionNotification)n).getSelection()._row;
    	if(col == 0)
    	{
	   		String key = Integer.toString(row);
	   		// The return table has one checkbox column, so this only flips the entry's returned
	   		// flag.
	   		_returnModel.setState(key, col, ! _returnModel.getState(key, col));
			invalidateQuery();
    	}
		
	}
	
	/**
	 * Single-column checkbox model over the controller's same field list, so row counts and keys
	 * match the selection table.
	 */
	static class ReturnFieldsModel extends com.lanvebex.catjdialog.CATKeyTableModel
	{
		private final CATEventLogQueryController controller;
		
        public ReturnFieldsModel(CATEventLogQueryController ctrl)
        {
        	controller = ctrl;
		}
        
        /**
         * Sets the returned flag on every entry and then redraws the table.
         */
        public void setSelectionAll(boolean state)
        {
   	       for(int i=0; i<controller._fields.size(); i ++)
		    	((FieldSelection)controller._fields.elementAt(i))._returned = state;
	       refreshContent();    
        }

		public int getKeyCount() 
		{
			return controller._fields.size();
		}

		public int getColumnCount() 
		{
			return 1;
		}

		public void setEnable(String key, int col, boolean state)
    	{
    	}
		
		public boolean getEnable(String key, int col)
		{
			return true;
		}

		public String getCell(String key, int col) 
		{
		   int row = Integer.parseInt(key);
		   FieldSelection fs = (FieldSelection)controller._fields.elementAt(row);
	       if (col == 0)
	    	   return fs._column.getName(); 
	       else
			   return null;
		}
	
		public void setState(String key, int col, boolean state)
	    {
	       if(col == 0)
	       {
		   	  FieldSelection fs = (FieldSelection)controller._fields.elementAt(Integer.parseInt(key));
	       	  fs._returned = state;
	       }
	    }
	    
		public String getImage(String key, int col)
		{
			return "";
		}	
		
		public String getLink(String key, int col)
		{
			return null;
		}
		
		public boolean getState(String key, int col) 
		{
	       if(col == 0)
	       {
		   	  FieldSelection fs = (FieldSelection)controller._fields.elementAt(Integer.parseInt(key));
			  return fs._returned;
	       }
	       return false;
		}
	
		public int getType(String key, int col)
	    {
			if(col == 0)
				return 2;
			else
				return 0;
		}
	
		public String getColumnTitle(int col) 
		{
			if(col == 0) 
				return controller._SelectTable.getNLS("Field", "Field");
			return "";
		}      
	
		public void getKeys(int first, String[] keys)
		{
			// Keys are row indexes as decimal strings: first=3 with two slots gives "3" and "4",
			// which getCell and setState parse back.
			for (int j = 0; j<keys.length; j++)
				keys[j] = Integer.toString(j+first);
		}
	}

	/**
	 * Assembles the report URL from the output patterns, each ticked filter and the list of
	 * returned fields, and shows it as a link only once all of it is valid.
	 */
	public void onQuery(CATDialog dialog, CATNotification notification, Object data)
	{
		StringBuffer url = new StringBuffer();
		url.append(CATServletManager.getURI(dialog.getSession(), "reporting"));
		url.append("?processor=com.lanvebex.catjsystem.catjsyadmin.CATEventLogQuery");
		
		// The output patterns are read again on every query. A pattern SimpleDateFormat rejects
		// is reported and hides the link.
		try
		{
			// An invalid pattern throws before assignment, so the older format survives. If the
			// time pattern fails, the date format has already been replaced.
			outDateFormat = new SimpleDateFormat(_OutDateFormat.getText());
			url.append("&format.date=" + URLEncoder.encode(outDateFormat.toPattern(), StandardCharsets.UTF_8));

			outTimeFormat = new SimpleDateFormat(_OutTimeFormat.getText());
			url.append("&format.time=" + URLEncoder.encode(outTimeFormat.toPattern(), StandardCharsets.UTF_8));
		}
		catch (IllegalArgumentException e)
		{
			invalidateQuery();
			CATDocumentManager.getDocumentManager(dialog).MessageBox("Wrong Format", e.getMessage(), 1);
			return;
		}
		
		int count = 0;
		int returnCount = 0;
		StringBuffer returnFields = new StringBuffer();
		for(int i=0; i<_fields.size(); i ++)
		{
			FieldSelection fs = (FieldSelection)_fields.elementAt(i);
			if (fs._selected)
			{
				// A ticked entry without a value, for example one re-ticked after untick cleared
				// it, stops the query before the link is set.
				if (fs._value==null || (fs._value instanceof String && ((String)fs._value).length()==0))
 				{
					CATDocumentManager dm = CATDocumentManager.getDocumentManager(dialog);
					dm.MessageBox(
						"Select Value undefined", 
						"Value for parameter ["+fs._column.getName()+"] is not defined.", 
						0);
					return;
 				}
					
				// Field name and value are URL-encoded. An integer field X with comparator 1 and
				// value 5 appends "&select.X.lt=5".
				url.append("&select.").append(URLEncoder.encode(fs._column.getName(), StandardCharsets.UTF_8)).append(".").append(ALL_CMP_QUERY[fs._comparator])
				   .append("=").append(URLEncoder.encode(fs.serializeValue(), StandardCharsets.UTF_8));
				count++;
			}
			
			if (fs._returned)
			{
				// Names are encoded but joined with plain commas, so ticking A and B gives "A,B".
				if (returnCount!=0)
					returnFields.append(",");
				returnFields.append(URLEncoder.encode(fs._column.getName(), StandardCharsets.UTF_8));
				returnCount++;
			}
		}
		
		// When no return field is ticked the parameter is left out entirely.
		if (returnCount>0)
			url.append("&format.fields=").append(returnFields.toString());
		System.out.println("URL: " + url.toString());
		
		_QueryLink.setURL(url.toString());
		_QueryLink.setVisibility(true);
	}
	
	public int getKeyCount() 
	{
		return _fields.size();
	}

	public int getColumnCount() 
	{
		return 4;
	}

	public void setEnable(String key, int col, boolean state)
   	{
   	}
	public boolean getEnable(String key, int col)
	{
		return true;
	}
	public String getCell(String key, int col) 
	{
	   int row = Integer.parseInt(key);
	   FieldSelection fs = (FieldSelection)_fields.elementAt(row);
       if (col == 0)
    	   return fs._column.getName(); 
       if (col == 1)
    	   return fs.getDisplayType();
       if (col == 2)
    	   return fs.getComparatorString();
       if (col == 3)
		   return fs.getDisplayValue();
	       
       return null;
	}

	/**
	 * Unticking clears the value. Re-ticking by checkbox alone leaves it null until a value is
	 * applied through onSetSelect.
	 */
	public void setState(String key, int col, boolean state)
    {
       if(col == 0)
       {
	   	  FieldSelection fs = (FieldSelection)_fields.elementAt(Integer.parseInt(key));
    	  fs._selected = state;
    	  if (state==false)
    		  fs._value = null;
       }
   }
    
	public String getImage(String key, int col)
	{
		return "";
	}	
	
	public String getLink(String key, int col)
	{
		return null;
	}
	
	public boolean getState(String key, int col) 
	{
       if(col == 0)
       {
	   	  FieldSelection fs = (FieldSelection)_fields.elementAt(Integer.parseInt(key));
		  return fs._selected;
       }
       return false;
	}

	public int getType(String key, int col)
    {
		if(col == 0)
			return 2;
		else
			return 0;
	}

	public String getColumnTitle(int col) 
	{
		if(col == 0) 
			return _SelectTable.getNLS("Field", "Field");
		if(col == 1) 
			return _SelectTable.getNLS("Type", "Type");
		if(col == 2) 
			return _SelectTable.getNLS("Comparator", "Comparator");
		if(col == 3) 
			return _SelectTable.getNLS("Value", "Value");
	
		return "";
	}      

	public void getKeys(int first, String[] keys)
	{
		for (int j = 0; j<keys.length; j++)
			keys[j] = Integer.toString(j+first);
	}
	
	/**
	 * Inner class, so edit and update reach the controller's editor widgets directly. The column
	 * type never changes, and it decides which widgets and comparators apply.
	 */
	class FieldSelection {
		public CATColumn	_column;
		public boolean		_selected=false;
		public boolean		_returned=false;
		public int			_comparator=0;
		public Object       _value;
		
		public FieldSelection(CATColumn column)
		{
			_column = column;
		}
		
		public String getComparatorString()
		{
			// Indexes ALL_CMP_ITEMS, so index 0 shows as "==" for every column type.
			return ALL_CMP_ITEMS[_comparator];
		}
		
		public String getDisplayValue()
		{
			if (_value == null)
				return "";
			return _value.toString();
		}
		
		public String serializeValue()
		{
			if (_value == null)
				return null;
			if (_value instanceof Date)
			{
				// Date filters are sent in the default locale's date-time style, not in the edit
				// or output patterns.
				DateFormat f = DateFormat.getDateTimeInstance();
				return f.format((Date)_value);
			}
			return _value.toString();
		}
		
		public String getDisplayType()
		{
			// Keep only the part of the class name after "CATColumn"
			String type = _column.getClass().getName();
			// Finds "CATColumn", whose nine characters are then skipped: "...CATColumnInteger"
			// gives "Integer", and "...CATEvent$CATColumnEnum" gives "Enum".
			int i = type.indexOf("CATColumn");
			if (i>=0)
			   type = type.substring(i+9);
			return type;
		}
		
		public void edit()
		{
			_SelectField.setText(_column.getName());
			String displayValue = getDisplayValue();
			
			// Enum columns swap the text box for the combo, filled with the column's items and
			// preselected by the current value's text.
			if(_column instanceof CATEvent.CATColumnEnum)
			{
				_SelectValue.setVisibility(false);
				_SelectEnum.setVisibility(true);

				_SelectEnum.setItems(((CATEvent.CATColumnEnum)_column).getItems());
				_SelectEnum.setSelection(displayValue);
			}
			else
			{
				_SelectValue.setVisibility(true);
				_SelectEnum.setVisibility(false);	

				_SelectValue.setText(displayValue);
			}
			
			// Integer and date fields get all five comparators; the stored index is reselected in
			// both branches.
			if ((_column instanceof CATColumnInteger) || (_column instanceof CATColumnDate))
			{
				_SelectComparator.setItems(ALL_CMP_ITEMS);
				_SelectComparator.setSelection(_comparator);
			}
			else
			{
				_SelectComparator.setItems(EQUAL_CMP_ITEMS);
				_SelectComparator.setSelection(_comparator);
			}

			if(_column instanceof CATColumnDate)
			{
				// For dates, the toString text set above is overwritten with this pattern's
				// rendering. The format box is enabled so update can parse the value with another
				// pattern.
				SimpleDateFormat format = new SimpleDateFormat("d/M/yy");
				// A value is shown in that pattern, so applying it unchanged gives the same date
				if (_value != null)
					_SelectValue.setText(format.format((Date)_value));
				_SelectFormat.setText(format.toPattern());
				_SelectFormat.setEnable(true);
			}
			else
			{
				_SelectFormat.setText(getDisplayType());
				_SelectFormat.setEnable(false);
			}
		}
		
		/**
		 * Reads the editors according to column type and marks the entry selected only on success.
		 * An integer "42" is stored as 42, while "4x" raises a Wrong Type error.
		 */
		public void update() throws CATDialogError
		{
		   if (_column instanceof CATColumnInteger)
		   {
		      try 
		      {
				  _value = new Integer(_SelectValue.getText()); 
				  _selected = true;
				  _comparator = _SelectComparator.getSelectionIndex();
		      } 
		      catch (NumberFormatException ex) 
		      {
		    	  throw new CATDialogError("Wrong Type", "Value must be of type Integer");
		      }
		   }
		   else if (_column instanceof CATEvent.CATColumnEnum)
		   {
			  _value = _SelectEnum.getSelection();
			  _selected = true;
			  _comparator = _SelectComparator.getSelectionIndex();
		   }
		   else if (_column instanceof CATColumnDate)
		   {
		      try 
		      {
				  // A malformed pattern throws IllegalArgumentException, and unparsable text
				  // throws ParseException; each becomes its own dialog error.
				  SimpleDateFormat format = new SimpleDateFormat(_SelectFormat.getText());
				  _value = format.parse(_SelectValue.getText());
				  _comparator = _SelectComparator.getSelectionIndex();
				  _selected = true;
		      } 
		      catch (ParseException ex) 
		      {
		    	  throw new CATDialogError("Wrong Type", "Value must be of type Date");
		      }
		      catch (IllegalArgumentException ex) 
		      {
		    	  throw new CATDialogError("Wrong Format", ex.getMessage());
		      }			   
		   }
		   else
		   {
			  // Plain text skips the comparator combo, so string entries keep comparator 0. Empty
			  // text is accepted here but rejected later by onQuery.
			  _value = _SelectValue.getText();
			  _selected = true;
		   }
		}
		
	}

}

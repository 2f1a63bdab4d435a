/*
 * Table model over a flat, row-major string array copied in by setColumnValues; row keys are
 * prefKey followed by the row number.
 */
package com.lanvebex.catjsystem.catjsyadmin;

import com.lanvebex.catjdialog.CATKeyTableModel;

public class CATJadWorkplaceList extends CATKeyTableModel
{
	  private       String[] ObjList=null;          // data table values
	  private       int NbCols=0;                   // number of columns of the summary list
	  private       String[] TitleList=null;        // column titles
	  public static String prefKey="K";

    
	/**
	 * Fills the array the caller gives: startKey 5 and length 3 gives "K5", "K6", "K7".
	 */
	public void getKeys(int startKey, String[] keys)
	{
		if (keys==null) return ;
		
         int nb=keys.length;
         for (int i=0;i<nb;i++)
 			keys[i]=prefKey+String.valueOf(i+startKey);
         	
         return ;
	}

	public String getColumnTitle(int index)
	{
		if (TitleList==null)   return null;          
		if (index<TitleList.length)
			return TitleList[index];
        else return null;
	}

	public int getColumnCount()
	{
		return NbCols;
	}

	public int getKeyCount()
	{
		if (ObjList==null) return 0; 
		// Integer division drops the cells of a partial last row: 7 values over 3 columns give 2
		// rows.
		return (ObjList.length/NbCols);
	}


	public String getCell(String rowKey, int columnIndex)
	{
		
	  if (ObjList==null) return null;

	  int NbEltPerLine=NbCols;
	  if (NbEltPerLine==0) return null;
	  if (rowKey==null) return null;
	  
	  // Everything after the first character is parsed as the row, so "K2" with 3 columns reads
	  // index 6 plus columnIndex.
	  int currentKeyIndex=Integer.parseInt(rowKey.substring(1,rowKey.length())); 
	  return ObjList[columnIndex+currentKeyIndex*NbEltPerLine];
	}


public void setColumnTitles(String[] titles)
	{
	TitleList=titles;
	}


  public int  getRowCount()
  { 
  
  if (ObjList==null) return 0;
 
  return (ObjList.length/NbCols);

  }

  public void setColumnValues(String[] list, int nbCols)
  {
   
    NbCols=nbCols;
    int size;

  
   // A null list sets the column count but keeps the previous cells.
   if (list==null)
	{
       return;
    }
   size=list.length;

   ObjList=new String[size];
       
   for (int i=0;i<size;i++) ObjList[i]=list[i];


  }
  
}

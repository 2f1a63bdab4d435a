package com.lanvebex.catjsystem.catjsyclassloader;

import com.lanvebex.v5jsystem.v5jsyloader.KeyString;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Contains info and functions to uncompress zipped files. */

public final class CATJarUnpackager
{
  // list of embedded files
  private Hashtable jarContent=new Hashtable();

  // list of the size (UncompressedSize) of embedded files; null once loaded
  private Hashtable sizeList=new Hashtable();

  // true if jarContent is filled
  private boolean jarLoaded=false;

  private String filename;
  
  /** Display some information at runtime. */
  protected static boolean debug = false;
  

  /** creator of the unpackager.
      Fills 'classname2jar' with the classnames/jarnames of the files found in
      the jar and remembers info to uncompress them later, as well as the
      filename of the jar.
      @param  jfn  a jar file name
      @param  classname2jar  hashtable where classnames/jarfiles will be written
  
   */
  public CATJarUnpackager(String jfn,Hashtable classname2jar)
  {
    filename=jfn;
  
    try
    {
      ZipFile jar = new ZipFile(filename);
      Enumeration e = jar.entries();
      while(e.hasMoreElements())
        {
          ZipEntry entry =(ZipEntry) e.nextElement();
          if(!entry.isDirectory())  // extract here only the name, not the content
           {
             String nomfich=entry.getName();
             KeyString key=new KeyString(nomfich);
             // The first unpackager to register a name owns it. sizeList holds only the entries
             // this jar owns.
             if (classname2jar.get(key) == null)
               {
                 // Sizes come from the central directory that ZipFile reads; loadJar uses them
                 // when the stream reports -1.
                 sizeList.put(key,new Integer((int)entry.getSize()));
                 classname2jar.put(key,this);
               }
          
           }
        }
       // After a failure only a message is printed, and the names registered so far remain in
       // classname2jar.
       jar.close();
     }
	
    catch (Exception e)
      { System.out.println(e.toString()); }
      
  }
  
  /** extracts files from a jar */
  private void loadJar()
  {
    int i=0,j=0;
    byte[] data=null;
    if (!debug) System.out.print ("loading jar "+filename);
    BufferedInputStream  jar = null;
  
    try
      {
        jar = new BufferedInputStream(new FileInputStream(filename),16464);
        ZipInputStream zin = new ZipInputStream(jar);
        ZipEntry entry;
        entry=zin.getNextEntry();
        while(entry!=null)
          {
            if(entry.isDirectory()) {
              entry=zin.getNextEntry();
              continue;
            }
            String nomfich;
            nomfich=entry.getName();
            // Manifest entries are never stored, so getData returns null for them.
            if (nomfich.toLowerCase().endsWith("manifest.mf")) {
              entry=zin.getNextEntry();
              continue;
            }
              
            KeyString key=new KeyString(nomfich);
            
           // extract now the contents of the entry
            i = (int) entry.getSize();
            // Only entries of unknown size are checked for ownership. Entries of known size are
            // stored even when another jar owns the name.
            if (i==-1) { // size is unknown
              Integer val=(Integer)sizeList.get(key);
              if (val==null) {  // check if entry is an accepted one (not already defined in another jar)
                entry=zin.getNextEntry();
                continue;
              }
              i=val.intValue();
            }
            data= new byte[i];
            j = 0;
            while (i > 0)
              {
               int k = zin.read(data, j, i);
              if (k == -1)
                break;          // we reached the end of the zip entry.
              i -= k;
              j += k;
              }
            jarContent.put(key,data);
              
            entry=zin.getNextEntry();
          }
        
        zin.close();
      }

    catch (Exception e)
      { System.out.println(e.toString());
        try { if (jar != null) jar.close(); } catch (Exception e1) {} }
    
    // The jar counts as loaded even after an exception, so extraction is never retried, and
    // entries it did not reach yield null.
    jarLoaded=true;
    if (!debug) System.out.println (" done");
    // This is safe because getData consults sizeList only while jarLoaded is false.
    sizeList = null;
  }
  
  
  /** returns the content (uncompressed) associated to the key specified in
      'classname2loader' */
  public byte[] getData(KeyString key)
  {
     // Removing the entry means a second request for the same key returns null.
     return getData(key,true);
  }

  /** returns the content (uncompressed) associated to the key specified in
      'classname2loader'. The content is removed from the cache only if
      'doRemove' is true. */
  public byte[] getData(KeyString key, boolean doRemove)
  {
    byte[] res;
    if (!jarLoaded)
      {
        // A jar is extracted only when one of the entries it owns is requested.
        if (sizeList.get(key)==null) // entry was not defined in this jar
          return null;
        if (debug){
          System.out.println("**************************************");
          System.out.println("Loading jar " + filename);
          System.out.println("Data extracted "+new String(key.getDataAsString()));
          System.out.println("**************************************");
        }

        loadJar();
      }
    res=(byte[])jarContent.get(key);
    if (doRemove) jarContent.remove(key);
    return res;
  }
}

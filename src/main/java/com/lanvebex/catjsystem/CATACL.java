/*
 * Keeps a list of granted pairs, each a security ID string with a security token, and answers
 * whether an ID or any of its ancestors holds a token. add and remove match pairs on the ID string
 * and token identity. isAuthorized checks direct entries first, then recurses through parents.
 * stream and unstream write and rebuild the list as length-prefixed bytes.
 */
package com.lanvebex.catjsystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class CATACL
{
	public boolean isAuthorized(CATSecurityID sid, CATSecurityToken st)
	{
		if (sid == null)
			return false;

		for (int i = 0; i < _acl.size(); i++)
		{
			Entry entry = (Entry) _acl.elementAt(i);
			// IDs compare as strings, but tokens compare by reference, so a token matches only if
			// it is the same object that was added.
			if (entry._sid.equals(sid.getID()) && entry._st == st)
			{
				return true;
			}
		}

		// not granted directly: look for a parent security ID which is granted
		Enumeration parents = sid.getParents();
		if (parents == null)
		{
			return false;
		}

		while (parents.hasMoreElements())
		{
			CATSecurityID tmp = (CATSecurityID) parents.nextElement();
			// The search is depth-first: the first parent, or ancestor of a parent, that holds the
			// token ends it with true.
			if (isAuthorized(tmp, st) == true)
				return true;
		}

		return false;
	}

	public void add(CATSecurityID sid, CATSecurityToken st)
	{
		for (int i = 0; i < _acl.size(); i++)
		{
			Entry entry = (Entry) _acl.elementAt(i);
			if (entry._sid.equals(sid.getID()) && entry._st == st)
				return;
		}

		_acl.addElement(new Entry(sid.getID(), st));
	}

	public void remove(CATSecurityID sid, CATSecurityToken st)
	{
		for (int i = 0; i < _acl.size(); i++)
		{
			Entry entry = (Entry) _acl.elementAt(i);
			if (entry._sid.equals(sid.getID()) && entry._st == st)
			{
				_acl.removeElementAt(i);

				return;
			}
		}
	}

	public void stream(OutputStream aStream) throws IOException
	{
		// The layout is one byte for the entry count, then for each entry a length byte with the
		// ID bytes and a length byte with the token name bytes. write(int) keeps only the low
		// eight bits of each count.
		aStream.write(_acl.size());
		for (int i = 0; i < _acl.size(); i++)
		{
			Entry entry = (Entry) _acl.elementAt(i);
			byte sid[] = entry._sid.getBytes();
			aStream.write(sid.length);
			aStream.write(sid);
			byte token[] = entry._st.getName().getBytes();
			aStream.write(token.length);
			aStream.write(token);
		}
	}

	public void unstream(InputStream aStream) throws IOException
	{
		// On an empty stream read returns -1, so the loop does not run and the list is left empty
		// by the clear below.
		int nb = aStream.read();
		_acl.removeAllElements();
		for (int i = 0; i < nb; i++)
		{
			int sidl = aStream.read();
			byte sid[] = new byte[sidl];
			int count = 0;
			while (count < sidl)
			{
				int nbRead = aStream.read(sid, count, sidl - count);
				if (nbRead > 0)
					count += nbRead;
				else
					throw new IOException();
			}
			String s = new String(sid);

			int stl = aStream.read();
			byte st[] = new byte[stl];
			count = 0;
			while (count < stl)
			{
				int nbRead = aStream.read(st, count, stl - count);
				if (nbRead > 0)
					count += nbRead;
				else
					throw new IOException();
			}

			CATSecurityToken token = CATSecurityToken.get(new String(st));
			_acl.addElement(new Entry(s, token));
		}
	}

	public Enumeration getEntries()
	{
		return _acl.elements();
	}

	// impl 
	public class Entry
	{
		public Entry(String sid, CATSecurityToken st)
		{
			_sid = sid;
			_st = st;
		}

		public String _sid;
		public CATSecurityToken _st;
	}

	private Vector _acl = new Vector();
}

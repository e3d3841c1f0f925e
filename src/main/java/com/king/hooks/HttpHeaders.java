/*
 * Holds HTTP headers as a map from name to one value string, and joins repeated names into a
 * single comma-separated value. The HTTP tasks fill it from the connection's header fields through
 * AddHeader, and GetHeaders and GetHeadersArray export the entries as HeaderEntry objects,
 * skipping the null key under which the status line is stored.
 */
package com.king.hooks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpHeaders extends HashMap<String, String>
{
	/**
	 * Inner rather than static class, so it is only created from inside an HttpHeaders instance,
	 * as the two export methods do.
	 */
	public class HeaderEntry
	{
		public HeaderEntry(String aKey, String aValue)
		{
			mKey = aKey;
			mValue = aValue;
		}

		public String GetKey()
		{
			return mKey;
		}

		public String GetValue()
		{
			return mValue;
		}
		
		public void SetKey(String aKey)
		{
			mKey = aKey;
		}
		
		public void SetValue(String aValue)
		{
			mValue = aValue;
		}

		public String mKey;
		public String mValue;
	}

	public HttpHeaders()
	{
		super();
	}

	public HttpHeaders(HeaderEntry[] aHeaders)
	{
		super();
		for (HeaderEntry header : aHeaders)
		{
			AddHeader(header.GetKey(), header.GetValue());
		}
	}

	public HttpHeaders(HttpHeaders aHeaders)
	{
		super(aHeaders);
	}
	
	/**
	 * Adding "a" and then "b" under the same key stores "a, b". A null key is accepted, as HashMap
	 * allows it.
	 */
	public void AddHeader(String aKey, String aValue)
	{
		// Is the header already present in the map?
		String value = get(aKey);
		String newValue;
		if (value != null)
		{
			//If headers are over multiple lines, they can be concatenated
			//according to RFC2616
			newValue = value + ", " + aValue;
		}
		else
		{
			newValue = aValue;
		}
		put(aKey, newValue);
	}

	ArrayList<HeaderEntry> GetHeaders()
	{
		ArrayList<HeaderEntry> list = new ArrayList<HeaderEntry>();
		Iterator it = entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry pair = (Map.Entry) it.next();
			// The status line's entry has a null key and is left out of the export.
			if (pair.getKey() != null)
			{
				list.add(new HeaderEntry(pair.getKey().toString(),
						pair.getValue().toString()));
			}
		}
		return list;
	}

	/**
	 * Same filtering as GetHeaders, copied into an array sized to the entries that were kept.
	 */
	HeaderEntry[] GetHeadersArray()
	{
		ArrayList<HeaderEntry> list = new ArrayList<HeaderEntry>();
		Iterator it = entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry pair = (Map.Entry) it.next();
			if (pair.getKey() != null)
			{
				list.add(new HeaderEntry(pair.getKey().toString(),
						pair.getValue().toString()));
			}
		}
		HeaderEntry[] array = new HeaderEntry[list.size()];
		list.toArray(array);
		return array;
	}
}

package com.king.google.hsm;

/**
 * An event pushed to the state machine: its id, and the data it carries (may be null).
 */
public class Event
{
	private int mId;
	private String mData;
	
	public Event(int id, String data)
	{
		mId = id;
		mData = data;
	}
	
	public int getId()
	{
		return mId;
	}
	
	public String getData()
	{
		return mData;
	}
}

package com.king.google.hsm;

/**
 * On an event, leads from one state to another; leading back to its own state it only updates it.
 */
final class Transition
{
	private int mEvent;
	private State mFrom;
	private State mTo;
	
	public Transition(int event, State from, State to)
	{
		mEvent = event;
		mFrom = from;
		mTo = to;
	}
	
	public int getEvent()
	{
		return mEvent;
	}
	
	public State getTo()
	{
		return mTo;
	}
	
	public boolean isSelfTransition()
	{
		return mFrom == mTo;
	}
}

package com.king.google.hsm;

/**
 * Hears a state being entered, left or updated by a self transition. Each does nothing here, so a
 * listener overrides only what it needs.
 */
public abstract class StateListener
{
	public void onEnterState(Event event)
	{
	}
	
	public void onExitState(Event event)
	{
	}
	
	public void onUpdateState(Event event)
	{
	}
}

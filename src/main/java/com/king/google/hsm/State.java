/*
 * A single node of the hierarchical state machine. It knows its parent, owns its outgoing
 * transitions, and passes enter, exit and update notifications to its listeners in the order they
 * were added, logging each one. StateMachine follows the parent links to find transitions and to
 * decide which nodes to exit and enter.
 */
package com.king.google.hsm;

import com.king.logging.Logging;

import java.util.ArrayList;
import java.util.List;

final class State
{
	private int mId;
	private State mParent;
	private List<StateListener> mListeners;
	
	private List<Transition> mTransitions;
	
	public State(int id)
	{
		this(id, null);
	}
	
	public State(int id, State parent)
	{
		mId = id;
		mParent = parent;
		mTransitions = new ArrayList<Transition>();
		mListeners = new ArrayList<StateListener>();
	}
	
	public boolean isRoot()
	{
		// A state built without a parent is a root, and walks up the ancestors stop there.
		return mParent == null;
	}
	
	public int getId()
	{
		return mId;
	}
	
	public State getParent()
	{
		return mParent;
	}
	
	public void addTransition(int event)
	{
		// Targets this state itself, which gives a self transition.
		addTransition(event, this);
	}
	
	public void addTransition(int event, State to)
	{
		mTransitions.add(new Transition(event, this, to));
	}
	
	/**
	 * A linear search returns the first match, so for a repeated event the earliest transition
	 * added wins. A null result lets StateMachine try the parent state.
	 */
	public Transition findTransition(int event)
	{
		for(Transition transition: mTransitions)
		{
			if(transition.getEvent() == event)
				return transition;
		}
		return null;
	}
	
	public void addListener(StateListener listener)
	{
		mListeners.add(listener);
	}
	
	public void removeListener(StateListener listener)
	{
		mListeners.remove(listener);
	}

	public void enter(Event event)
	{
		Logging.logInfo("Google+", "Enter state: " + mId);
		for(StateListener listener: mListeners)
		{
			listener.onEnterState(event);
		}
	}
	
	public void exit(Event event)
	{
		Logging.logInfo("Google+", "Exit state: " + mId);
		for(StateListener listener: mListeners)
		{
			listener.onExitState(event);
		}
	}
	
	public void update(Event event)
	{
		Logging.logInfo("Google+", "Update state: " + mId);
		for(StateListener listener: mListeners)
		{
			listener.onUpdateState(event);
		}
	}
}

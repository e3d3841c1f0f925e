/*
 * A hierarchical state machine with a builder. The Builder records states, each linked to a parent
 * already added, and defers transitions until build() resolves their target ids; build returns
 * null if a target or the initial state is missing. At run time, push() queues events under a lock
 * so callers on other threads can add them. update() drains the queue and hands each event to the
 * first state, from the current one upward, that has a transition for it.
 */
package com.king.google.hsm;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class StateMachine
{
	public static class Builder
	{
		public final class TransitionInserter
		{
			private State mState;
			
			TransitionInserter(State state)
			{
				mState = state;
			}
			
			public TransitionInserter addTransition(int event)
			{
				// Without a target, the transition points back at its own state, which
				// INVALID_STATE marks.
				mTransitions.add(new TransitionBinder(mState, event));
				return this;
			}
			
			public TransitionInserter addTransition(int event, int to)
			{
				mTransitions.add(new TransitionBinder(mState, event, to));
				return this;
			}
			
			public Builder done()
			{
				return Builder.this;
			}
		}
		
		private final class TransitionBinder
		{
			private static final int INVALID_STATE = -1;
			
			private State mState;
			private int mEvent;
			private int mTo;
			
			TransitionBinder(State state, int event)
			{
				this(state, event, INVALID_STATE);
			}
			
			TransitionBinder(State state, int event, int to)
			{
				mState = state;
				mEvent = event;
				mTo = to;
			}
			
			/**
			 * Returns false when the target id was never added, and that makes build() fail.
			 */
			public boolean create()
			{
				State to = (mTo == INVALID_STATE ? mState : findState(mTo));
				if(to == null)
					return false;
				mState.addTransition(mEvent, to);
				return true;
			}
		};
		
		private List<State> mStates;
		
		private List<TransitionBinder> mTransitions;
		
		public Builder()
		{
			mStates = new ArrayList<State>();
			mTransitions = new ArrayList<TransitionBinder>();
		}
		
		public TransitionInserter addState(int id)
		{
			return addState(id, null);
		}
		
		public TransitionInserter addState(int id, StateListener listener)
		{
			State state = new State(id);
			mStates.add(state);
			if(listener != null)
			{
				state.addListener(listener);
			}
			return new TransitionInserter(state);
		}
		
		public TransitionInserter addState(int id, int parent)
		{
			return addState(id, parent, null);
		}
		
		public TransitionInserter addState(int id, int parent, StateListener listener)
		{
			// The parent is looked up immediately, so an unknown or later-added parent id yields
			// null and the new state becomes a root.
			State state = new State(id, findState(parent));
			mStates.add(state);
			if(listener != null)
			{
				state.addListener(listener);
			}
			return new TransitionInserter(state);
		}
		
		public StateMachine build(int initState)
		{
			// bind the collected transitions to their states
			for(TransitionBinder transition: mTransitions)
			{
				if(!transition.create())
					return null;
			}
			
			State initial = findState(initState);
			return null != initial ? new StateMachine(initial, mStates) : null;
		}
		
		/**
		 * The first match wins, so a duplicate id hides later states that share it.
		 */
		private State findState(int id)
		{
			for(State state: mStates)
			{
				if(state.getId() == id)
					return state;
			}
			return null;
		}
	};
	
	/*************************************************************************/
	
	private State mCurrent;
	
	private List<State> mStates;
	
	private List<Event> mEvents;
	
	private StateMachine(State current, List<State> states)
	{
		mCurrent = current;
		mStates = states;
		mEvents = new ArrayList<Event>();
		
		// With no current state, every state from the root down to the initial one is entered,
		// each with a null event.
		enterState(mCurrent, null, null);
	}
	
	public boolean isInState(int state)
	{
		// True for the current state or any of its ancestors, so a child also counts as being in
		// its parent.
		for(State current = mCurrent; null != current; current = current.getParent())
		{
			if(current.getId() == state)
				return true;
		}
		return false;
	}
	
	public void push(int event)
	{
		push(event, null);
	}
	
	public void push(int event, String data)
	{
		synchronized (this)
		{
			mEvents.add(new Event(event, data));
		}
	}
	
	public void update()
	{
		List<Event> events = null;

		synchronized (this)
		{
			if(!mEvents.isEmpty())
			{
				// Swapping the list lets listeners push new events during dispatch without the
				// lock held; those events wait for the next update.
				events = mEvents;
				mEvents = new ArrayList<Event>();
			}
		}
		
		if(events != null) {
			for(Event event: events)
			{
				dispatch(event);
			}
		}
	}
	
	public void dispatch(Event event)
	{
		Transition transition;
		// An event with no transition on the current state or any ancestor is dropped without
		// notice.
		for(State current = mCurrent; null != current; current = current.getParent())
		{
			transition = current.findTransition(event.getId());
			if(null != transition)
			{
				executeTransition(transition, event);
				break;
			}
		}
	}
	
	private void executeTransition(Transition transition, Event event)
	{
		if(!transition.isSelfTransition())
		{
			// exit
			while(null != mCurrent)
			{
				State to = transition.getTo();
				// Example: current C and target B both sit under A. C is not in B's parent chain
				// and is exited; A is, so the loop stops and only B is entered.
				while(null != to && mCurrent.getId() != to.getId())
					to = to.getParent();
				if(null != to)
				{
					// current common ancestor of current and to
					break;
				}
				mCurrent.exit(event);
				mCurrent = mCurrent.getParent();
			}
			
			// enter
			enterState(transition.getTo(), mCurrent, event);
			mCurrent = transition.getTo();
		}
		else
		{
			// self transition: only update the state that holds it, which may be an ancestor
			transition.getTo().update(event);
		}
	}
	
	private void enterState(State to, State current, Event event)
	{
		List<State> enter = new LinkedList<State>();
		// Collects states from the target upward until it reaches current, adding each at the
		// front so the outermost is entered first. With a null current, the whole chain up to the
		// root is entered; if the target is current, nothing is entered.
		while(null != to && (null == current || current.getId() != to.getId()))
		{
			enter.add(0, to);
			to = to.getParent();
		}
		for(State state: enter)
		{
			state.enter(event);
		}
	}
}

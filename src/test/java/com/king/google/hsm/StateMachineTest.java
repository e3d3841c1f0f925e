/*
 * Checks StateMachine's builder and dispatch. States have an id and optionally a parent and a
 * listener. Transitions map an event id to a target state, or with one argument back to the same
 * state. build(initial) returns null when a transition target or the initial state is unknown.
 * Events queue through push and are handled in update, and the recording listener logs each enter,
 * exit and update.
 */
package com.king.google.hsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
	private final List<String> seen = new ArrayList<String>();

	private StateListener recorder(final String name) {
		return new StateListener() {
			@Override
			public void onEnterState(Event event) { seen.add("enter " + name); }
			@Override
			public void onExitState(Event event) { seen.add("exit " + name); }
			@Override
			public void onUpdateState(Event event) { seen.add("update " + name); }
		};
	}

	@Test
	public void unknownTargetOrInitialStateGivesNull() {
		assertNull(new StateMachine.Builder().addState(1).addTransition(0, 99).done().build(1));
		assertNull(new StateMachine.Builder().addState(1).done().build(2));
	}

	@Test
	public void innermostTransitionWinsAndSelfTransitionOnlyUpdates() {
		StateMachine machine = new StateMachine.Builder()
				.addState(0, recorder("root")).addTransition(5, 1).done()
				.addState(1, 0, recorder("a")).addTransition(5, 2).addTransition(6).done()
				.addState(2, 0, recorder("b")).done()
				.build(1);
		// Building enters the initial state's ancestors first, outermost before innermost.
		assertEquals(Arrays.asList("enter root", "enter a"), seen);
		seen.clear();

		// Event 6 is a self transition on a, which only calls a's update.
		machine.push(6);
		machine.update();
		assertEquals(Arrays.asList("update a"), seen);

		// Both a and root handle event 5, and a's transition to 2 wins. seen still holds the
		// earlier "update a" because it was not cleared. Root is neither exited nor entered, since
		// both states sit under it.
		machine.push(5);
		machine.update();
		assertTrue(machine.isInState(2) && machine.isInState(0));
		assertEquals(Arrays.asList("update a", "exit a", "enter b"), seen);
	}

	@Test
	public void ancestorSelfTransitionUpdatesTheAncestor() {
		StateMachine machine = new StateMachine.Builder()
				.addState(0, recorder("root")).addTransition(7).done()
				.addState(1, 0, recorder("a")).done()
				.build(1);
		seen.clear();
		machine.push(7);
		// The self transition on root runs root's update and leaves the machine in state 1.
		machine.update();
		assertEquals(Arrays.asList("update root"), seen);
		assertTrue(machine.isInState(1));
	}

	@Test
	public void eventsPushedDuringDispatchWaitForTheNextUpdate() {
		final StateMachine[] machine = new StateMachine[1];
		machine[0] = new StateMachine.Builder()
				.addState(1).addTransition(0, 2).done()
				.addState(2, new StateListener() {
					@Override
					public void onEnterState(Event event) { machine[0].push(0, "next"); }
				}).addTransition(0, 3).done()
				.addState(3).done()
				.build(1);
		machine[0].push(0);
		machine[0].update();
		// The event pushed inside onEnterState waits in the queue, so it moves the machine to 3
		// only on the next update.
		assertTrue(machine[0].isInState(2));
		machine[0].update();
		assertTrue(machine[0].isInState(3));
	}
}

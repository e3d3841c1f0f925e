package standin.engine;

import com.king.adprovider.AdProviderNameValuePairs;
import com.king.adprovider.AdProviderStateMachineNativeFunctions;
import com.king.adprovider.AdProviderStateMachineWrapper.NonStateEvent;
import com.king.adprovider.AdProviderStateMachineWrapper.State;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Engine stand-in: the ad provider state machine's natives. Keeps the current state per machine
 * address (moves set it, a load or show error moves to LoadFailed or PlayFailed, an unknown
 * address is in Init) and records each call, states and events by name, parameters as a map.
 */
@Implements(AdProviderStateMachineNativeFunctions.class)
public class ShadowAdProviderStateMachineNativeFunctions {
	private static final String NAME = "AdProviderStateMachineNativeFunctions.";
	private static final Map<Long, State> sStates = new HashMap<Long, State>();

	/** The engine entering a state itself, as it does before calling an onEnter entry point. */
	public static synchronized void enter(long address, State state) {
		sStates.put(address, state);
	}

	public static synchronized void reset() {
		sStates.clear();
	}

	@Implementation
	protected static synchronized int currentState(long address) {
		State state = sStates.containsKey(address) ? sStates.get(address) : State.Init;
		Engine.record(NAME + "currentState", address);
		return state.value;
	}

	@Implementation
	protected static synchronized void sendAdProviderEvent(int nonStateEvent, AdProviderNameValuePairs params, long address) {
		Engine.record(NAME + "sendAdProviderEvent", NonStateEvent.values()[nonStateEvent - NonStateEvent.values()[0].value].name(), map(params), address);
	}

	@Implementation
	protected static synchronized void tryMoveTo(int state, AdProviderNameValuePairs params, long address) {
		sStates.put(address, State.values()[state]);
		Engine.record(NAME + "tryMoveTo", State.values()[state].name(), map(params), address);
	}

	@Implementation
	protected static synchronized void moveTo(int state, AdProviderNameValuePairs params, long address) {
		sStates.put(address, State.values()[state]);
		Engine.record(NAME + "moveTo", State.values()[state].name(), map(params), address);
	}

	@Implementation
	protected static synchronized void moveToLoadErrorState(String errorDomain, int adErrorCode, String errorDescription, long address) {
		sStates.put(address, State.LoadFailed);
		Engine.record(NAME + "moveToLoadErrorState", errorDomain, adErrorCode, errorDescription, address);
	}

	@Implementation
	protected static synchronized void moveToShowErrorState(String errorDomain, int adErrorCode, String errorDescription, float playheadPos, long address) {
		sStates.put(address, State.PlayFailed);
		Engine.record(NAME + "moveToShowErrorState", errorDomain, adErrorCode, errorDescription, playheadPos, address);
	}

	@Implementation
	protected static void logBreadcrumb(String prefix, String log) {
		Engine.record(NAME + "logBreadcrumb", prefix, log);
	}

	/** The parameters as the engine reads them, name by name. */
	private static Map<String, Object> map(AdProviderNameValuePairs params) {
		Map<String, Object> map = new TreeMap<String, Object>();
		for (int i = 0; i < params.getNumEntries(); i++) {
			String name = params.getKeyAtIndex(i);
			map.put(name, params.getValue(name));
		}
		return map;
	}
}

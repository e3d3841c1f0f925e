package standin.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native game engine (a host that is not rebuilt here): the shadows in this
 * package record each native call with its arguments here, where a run or a test reads them.
 */
public class Engine {
	/** One native call that reached the engine. */
	public static class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			return name + Arrays.deepToString(args);
		}
	}

	private static final List<Call> sCalls = new ArrayList<Call>();

	public static synchronized void record(String name, Object... args) {
		sCalls.add(new Call(name, args));
	}

	public static synchronized List<Call> calls() {
		return new ArrayList<Call>(sCalls);
	}

	/** The names of the calls so far, in order. */
	public static synchronized List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Call call : sCalls) {
			names.add(call.name);
		}
		return names;
	}

	/** The last call of that name, or null. */
	public static synchronized Call last(String name) {
		for (int i = sCalls.size() - 1; i >= 0; i--) {
			if (sCalls.get(i).name.equals(name)) {
				return sCalls.get(i);
			}
		}
		return null;
	}

	public static synchronized void clear() {
		sCalls.clear();
	}
}

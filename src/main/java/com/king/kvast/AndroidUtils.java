package com.king.kvast;

import android.app.Activity;
import android.app.FragmentManager;

public class AndroidUtils {
	/**
	 * Null activity is ignored. With no "kvast_player" entry, level stays 0 and the whole back
	 * stack is popped.
	 */
	public static void fragmentPopToRoot(Activity activity) {
		if (activity != null) {
			FragmentManager fm = activity.getFragmentManager();
			int level = 0;
			for (int i = 0, size = fm.getBackStackEntryCount(); i < size; ++i) {
				if ("kvast_player".equals(fm.getBackStackEntryAt(i).getName())) {
					// Targets the entry just below the player; Math.max keeps 0 when the player
					// sits at index 0.
					level = Math.max(0, i - 1);
					break;
				}
			}
			// Inclusive pop also removes the entry at level itself. popBackStack takes the entry's
			// id, which need not equal its index; an empty back stack has nothing to pop.
			if (level < fm.getBackStackEntryCount()) {
				fm.popBackStack(fm.getBackStackEntryAt(level).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}
	}
}

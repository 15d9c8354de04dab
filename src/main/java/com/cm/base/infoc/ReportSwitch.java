/*
 * Holds one process-wide flag in a volatile field, so any thread sees the latest write.
 */
package com.cm.base.infoc;

// Turns page events on or off; on by default.
public final class ReportSwitch {
	private static volatile boolean enabled = true;

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean on) {
		enabled = on;
	}
}

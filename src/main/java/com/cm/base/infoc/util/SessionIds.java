/*
 * Returns a new random type-4 UUID string on every call.
 */
package com.cm.base.infoc.util;

import java.util.UUID;

public final class SessionIds {
	public static String create() {
		return UUID.randomUUID().toString();
	}
}

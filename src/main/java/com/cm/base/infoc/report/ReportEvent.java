/*
 * One event: the stored line begins with code and type, then lists each entry of values.
 */
package com.cm.base.infoc.report;

import android.content.ContentValues;

public final class ReportEvent {
	public int type;
	public String code;
	public ContentValues values;
}

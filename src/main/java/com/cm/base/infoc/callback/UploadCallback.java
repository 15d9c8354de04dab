package com.cm.base.infoc.callback;

/**
 * Called when an upload attempt ends, whether rows were sent or kept.
 */
public interface UploadCallback {
	void onComplete();
}

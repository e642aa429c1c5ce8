// Stand-in for com.mslibs.api.CallBack of the MSLibs library (not served by any registry):
// the result callback of an Api request, with an extra object a caller may carry along.
package com.mslibs.api;

import android.util.Log;

public abstract class CallBack {

	private static final String TAG = "CallBack";

	private Object extra;

	/** The request succeeded; content is the "data" part of the answer (may be null). */
	public abstract void onSuccess(String content);

	/** The request failed; message is the server's message or a network/parse error text. */
	public void onFailure(String message) {
		Log.w(TAG, "onFailure: " + message);
	}

	public Object getExtra() {
		return extra;
	}

	public void setExtra(Object extra) {
		this.extra = extra;
	}
}

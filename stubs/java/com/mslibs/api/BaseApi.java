// Stand-in for com.mslibs.api.BaseApi of the MSLibs library (not served by any registry):
// holds the android-async-http response handler that a subclass hands to its requests; the handler
// runs parse() on the answer and passes the data or the error message to the CallBack.
package com.mslibs.api;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.TextHttpResponseHandler;

import org.json.JSONException;

import cz.msebera.android.httpclient.Header;

public abstract class BaseApi {

	private static final String TAG = "BaseApi";

	private static final String MESSAGE_NETWORK = "网络连接失败，请检查网络";
	private static final String MESSAGE_PARSE = "数据解析错误";

	protected CallBack mCallBack;

	private boolean mLog = false;

	/** The response handler; its callbacks run on the looper of the thread that made this object. */
	public AsyncHttpResponseHandler handler = new TextHttpResponseHandler() {

		@Override
		public void onStart() {
			BaseApi.this.start();
			BaseApi.this.onStart();
		}

		@Override
		public void onRetry(int retryNo) {
			log("retry " + retryNo + ": " + getRequestURI());
			BaseApi.this.retry();
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			log(statusCode + " " + getRequestURI() + " -> " + responseString);
			String data;
			try {
				data = parse(responseString);
			} catch (ResponseException e) {
				fail(e.getMessage());
				return;
			} catch (JSONException e) {
				Log.e(TAG, "parse error: " + getRequestURI(), e);
				fail(MESSAGE_PARSE);
				return;
			}
			BaseApi.this.onSuccess();
			if (mCallBack != null) {
				mCallBack.onSuccess(data);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			Log.e(TAG, "request failed: " + statusCode + " " + getRequestURI(), throwable);
			BaseApi.this.onFailure(responseString, statusCode);
			fail(MESSAGE_NETWORK);
		}
	};

	public BaseApi() {
	}

	public BaseApi(CallBack callBack) {
		mCallBack = callBack;
	}

	/** Logs each answer (with its address) when on. */
	public void setLog(boolean log) {
		mLog = log;
	}

	/** Turns an answer body into the data handed to CallBack.onSuccess. */
	public abstract String parse(String source) throws ResponseException, JSONException;

	/** Hook: the request has started. */
	public void start() {
	}

	/** Hook: the request has started (called after start()). */
	public void onStart() {
	}

	/** Hook: the client retries the request. */
	public void retry() {
	}

	/** Hook: an answer was parsed successfully (called before the CallBack's onSuccess). */
	public void onSuccess() {
	}

	/** Hook: the request failed on the network or with an HTTP error (msg: the error body, if any). */
	public void onFailure(String msg, int responseStatus) {
	}

	private void fail(String message) {
		if (mCallBack != null) {
			mCallBack.onFailure(message);
		}
	}

	private void log(String text) {
		if (mLog) {
			Log.d(TAG, text);
		}
	}
}

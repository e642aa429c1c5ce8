package com.evneren.app.api;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * The one HTTP client of the app. BASE_URL comes from the manifest meta-data com.evneren.api.BASE_URL
 * (MainApplication.onCreate); the request address is BASE_URL + url.
 */
public class Client {

	/**
	 * Set once at startup from the manifest. While it is null, getAbsoluteUrl uses "" and requests
	 * go to the bare url.
	 */
	public static String BASE_URL;

	private static AsyncHttpClient client;

	/**
	 * Synchronized so that callers on several threads share one client. The 20-second timeout
	 * applies to every request made through it.
	 */
	private static synchronized AsyncHttpClient getClient() {
		if (client == null) {
			client = new AsyncHttpClient() {
				// each request gets its own context over the shared one: parallel requests must not share http.connection
				@Override
				protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
					return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
				}
			};
			client.setTimeout(20 * 1000);
		}
		return client;
	}

	public static void get(String url, RequestParams params, ResponseHandlerInterface handler) {
		getClient().get(getAbsoluteUrl(url), params, handler);
	}

	public static void post(String url, RequestParams params, ResponseHandlerInterface handler) {
		getClient().post(getAbsoluteUrl(url), params, handler);
	}

	private static String getAbsoluteUrl(String url) {
		// Plain concatenation with no slash added. For example, "x/" + "login" gives "x/login",
		// but "x" + "login" gives "xlogin".
		return (BASE_URL == null ? "" : BASE_URL) + url;
	}
}

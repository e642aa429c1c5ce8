/*
 * Downloads one picture per call on a new thread and reports on the main thread. Any failure (a
 * connection error, a status outside 2xx, or bytes that do not decode) reaches the callback as the
 * exception with a null bitmap; success passes a null exception.
 */
package com.evneren.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.koushikdutta.async.future.FutureCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncImageUtils {

	/**
	 * Downloads the url's picture on a background thread and hands it (or the failure) to the callback on the
	 * main thread.
	 */
	public static void loadUrlDrawable(Context context, final String url, final FutureCallback<Bitmap> callback) {
		// Bound to the main looper, so the result lands on the main thread from whatever thread
		// called this.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				Exception error = null;
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					connection.setInstanceFollowRedirects(true);
					int code = connection.getResponseCode();
					// Integer division keeps only 200 to 299: 304 gives 3 and 404 gives 4, both
					// failing.
					if (code / 100 != 2) {
						throw new IOException("HTTP " + code + " for " + url);
					}
					InputStream in = connection.getInputStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
					// decodeStream returns null rather than throwing for unreadable data, so this
					// turns it into an error.
					if (bitmap == null) {
						throw new IOException("not a picture: " + url);
					}
				} catch (Exception e) {
					error = e;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}
				final Bitmap result = bitmap;
				final Exception failure = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A null callback is allowed; the download still runs and the result is
						// dropped.
						if (callback != null) {
							callback.onCompleted(failure, result);
						}
					}
				});
			}
		}, "AsyncImageUtils").start();
	}
}

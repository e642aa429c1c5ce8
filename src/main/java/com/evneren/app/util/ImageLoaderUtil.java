package com.evneren.app.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageLoaderUtil {

	/** Shows the picture of the url in the view; the placeholder while loading, for no url and on failure. */
	public static void setImage(ImageView imageView, String url, int defaultResId) {
		// New options are built on each call. The same resource is shown while loading, for a null
		// or empty url, and on failure.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(defaultResId)
				.showImageForEmptyUri(defaultResId)
				.showImageOnFail(defaultResId)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoader.getInstance().displayImage(url, imageView, options);
	}

	/** Frees the pictures held in memory. */
	public static void clearCache() {
		// Only the memory cache is cleared. Pictures cached on disk stay.
		ImageLoader.getInstance().clearMemoryCache();
	}
}

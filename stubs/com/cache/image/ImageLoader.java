// Stand-in for the outside image-loading library: the app's own small loader of images into ImageViews.
package com.cache.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Downloads images on a pool of the given number of threads and sets them on their views on the
 * UI thread. A view is tagged with the URL it waits for, so a view recycled for another URL
 * never gets the older image.
 */
public class ImageLoader {
	private final ExecutorService executor;
	private final ImageView.ScaleType loadedScaleType;
	private final ImageView.ScaleType loadingScaleType;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	/** A few recent images (4 MB at most), so a view shown again needs no new download. */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getByteCount();
		}
	};

	public ImageLoader(int threads, ImageView.ScaleType loadedScaleType,
			ImageView.ScaleType loadingScaleType) {
		this.loadedScaleType = loadedScaleType;
		this.loadingScaleType = loadingScaleType;
		executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, "ImageLoader");
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/** Shows the image at url in view; call on the UI thread. */
	public void displayImage(final String url, final ImageView view) {
		Object previous = view.getTag();
		view.setTag(url);
		Bitmap cached = cache.get(url);
		if (cached != null) {
			view.setScaleType(loadedScaleType);
			view.setImageBitmap(cached);
			return;
		}
		view.setScaleType(loadingScaleType);
		// A view that showed another URL's image is cleared; a new view keeps its layout's image.
		if (previous instanceof String && !url.equals(previous)) {
			view.setImageDrawable(null);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url);
				if (bitmap == null) {
					return;
				}
				cache.put(url, bitmap);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(view.getTag())) {
							view.setScaleType(loadedScaleType);
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/** Stops the download threads; the loader is not used afterwards. */
	public void release() {
		executor.shutdownNow();
	}

	/** The decoded image, or null when it can't be had. */
	private static Bitmap download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			InputStream in = connection.getInputStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

/*
 * Downloads each image on a new thread, then posts the decoded bitmap to the main looper. There it
 * is set only if the view's latest requested URL still matches. viewUrls is the shared state:
 * download writes it before the thread starts, and the posted task reads it. Both happen on the UI
 * thread, so download must be called there.
 */
package se.bradavo.SelvevikCore.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;
import java.net.URL;
import java.util.WeakHashMap;

/**
 * Loads images from URLs into ImageViews on a background thread. Rows are recycled, so each view
 * remembers the URL it was last asked to show, and a finished download is set only if the view
 * still wants that URL.
 */
public class ImageDownloader {

	/**
	 * Bound to the main looper, so results always come back on the UI thread, whichever thread
	 * built the downloader.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * The URL each view was last asked to show. A map rather than setTag, because a gallery cell's
	 * ImageView is the row itself and its tag holds the ACViewHolder. Only read and written on the
	 * UI thread.
	 */
	private final WeakHashMap<ImageView, String> viewUrls = new WeakHashMap<ImageView, String>();

	/**
	 * The third argument is not used; every caller passes null.
	 */
	public void download(String url, ImageView imageView, Object unused) {
		download(url, imageView, unused, null);
	}

	/**
	 * The progress bar, if given, shows until this download ends, whether or not it worked.
	 */
	public void download(final String url, final ImageView imageView, Object unused, final ProgressBar progressBar) {
		// put returns the URL this view was given last, or null the first time; the next step
		// compares against it.
		String previousUrl = viewUrls.put(imageView, url);
		// A row recycled for another URL must not show the old image while the new one loads.
		if (previousUrl != null && !previousUrl.equals(url)) {
			imageView.setImageDrawable(null);
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		// One thread per call, with no pool and no cancellation. An outdated download still runs
		// to the end, and its bitmap is then dropped.
		new Thread(new Runnable() {
			public void run() {
				final Bitmap bitmap = fetchBitmap(url);
				uiHandler.post(new Runnable() {
					public void run() {
						// Example: a row asks for A, then for B. A's task finds B in viewUrls and
						// leaves the image alone.
						if (bitmap != null && url.equals(viewUrls.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
						if (progressBar != null) {
							progressBar.setVisibility(View.GONE);
						}
					}
				});
			}
		}).start();
	}

	/** Returns null when the image can't be fetched or decoded. */
	private static Bitmap fetchBitmap(String url) {
		InputStream inputStream = null;
		try {
			inputStream = new URL(url).openStream();
			return BitmapFactory.decodeStream(inputStream);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
	}
}

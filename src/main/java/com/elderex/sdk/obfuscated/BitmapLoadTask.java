/*
 * Downloads one image off the UI thread. doInBackground opens the first URL string, decodes the
 * stream with BitmapFactory and closes the stream in a finally block. onPostExecute passes a
 * non-null bitmap to the listener.
 */
package com.elderex.sdk.obfuscated;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
	private BitmapListener listener;

	public BitmapLoadTask(BitmapListener listener) {
		this.listener = listener;
	}

	private Bitmap loadBitmap(String... urls) {
		String url = urls[0];

		InputStream stream;
		try {
			stream = (new URL(url)).openStream();
		} catch (IOException e) {
			// If opening the stream fails, onLoadFailed is called and null is returned, so
			// onPostExecute skips the listener.
			this.listener.onLoadFailed();
			return null;
		}

		try {
			return BitmapFactory.decodeStream(stream);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	protected final void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			this.listener.onBitmapLoaded(bitmap);
		}

	}

	protected final Bitmap doInBackground(String... params) {
		return this.loadBitmap(params);
	}

	public interface BitmapListener {
		void onBitmapLoaded(Bitmap bitmap);

		void onLoadFailed();
	}
}

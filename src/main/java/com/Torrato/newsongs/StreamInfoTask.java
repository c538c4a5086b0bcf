package com.Torrato.newsongs;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream's ICY headers and its first metadata block off the main thread, and tells its
 * listener on the main thread.
 */
final class StreamInfoTask extends AsyncTask<String, Void, StreamMetadata> {
	interface Listener {
		void onMetadata(StreamMetadata metaData);

		/**
		 * -1: an HTML page instead of a stream. -3: an error status with an HTML page. html holds
		 * the page in both. -2: the connection failed, with null html.
		 */
		void onError(String html, int statusCode);
	}

	StreamInfoTask(final Listener listener) {
		this.listener = listener;
	}

	@Override
	protected final StreamMetadata doInBackground(final String... urls) {
		HttpURLConnection  connection = null;

		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			connection.setRequestProperty("Icy-MetaData", "1");
			final int  status = connection.getResponseCode();
			final String  contentType = connection.getContentType();

			if (    ( contentType != null )
				 && contentType.startsWith("text/html") ) {
				errorCode = ( status >= 400 ) ? -3 : -1;
				html = readAll(( status >= 400 )
								? connection.getErrorStream()
								: connection.getInputStream());
				return null;
			}

			// getInputStream throws for an error status, which counts as a failed connection.
			final DataInputStream  in = new DataInputStream(connection.getInputStream());
			final StreamMetadata  metaData = new StreamMetadata();

			metaData.stationName = connection.getHeaderField("icy-name");
			metaData.genre = connection.getHeaderField("icy-genre");
			final int  metaInt = connection.getHeaderFieldInt("icy-metaint", 0);

			if ( metaInt > 0 ) {
				in.readFully(new byte[metaInt]);
				final byte[]  block = new byte[in.readUnsignedByte() * 16];

				in.readFully(block);
				final String  text = new String(block, StandardCharsets.UTF_8);
				final int  start = text.indexOf("StreamTitle='");

				if ( start >= 0 ) {
					final int  end = text.indexOf("';", start + 13);

					metaData.streamTitle = text.substring(start + 13, ( end >= 0 ) ? end : text.length());
				}
			}
			return metaData;
		} catch (IOException e) {
			errorCode = -2;
			return null;
		} finally {
			if ( connection != null ) {
				connection.disconnect();
			}
		}
	}

	private static String readAll(final InputStream in) throws IOException {
		final ByteArrayOutputStream  page = new ByteArrayOutputStream();
		final byte[]  buffer = new byte[4096];
		int  count;

		while ( ( count = in.read(buffer) ) > 0 ) {
			page.write(buffer, 0, count);
		}
		in.close();
		return page.toString("UTF-8");
	}

	@Override
	protected final void onPostExecute(final StreamMetadata metaData) {
		if ( metaData != null ) {
			listener.onMetadata(metaData);
		} else {
			listener.onError(html, errorCode);
		}
	}

	private final Listener  listener;

	private String  html;

	private int  errorCode;
}

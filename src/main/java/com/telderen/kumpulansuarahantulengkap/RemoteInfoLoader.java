/*
 * Builds the status page URL from a stream URL and downloads about MAX_BYTES at most. It then
 * strips the HTML and splits the text into a ShoutcastInfo. A non-200 reply becomes an
 * IOException. A body that does not give seven fields with six integers becomes an
 * IllegalStateException. The finally block disconnects the connection on every path.
 */
package com.telderen.kumpulansuarahantulengkap;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page (/7.html) of a live stream's server. Its body holds one line
 * "current,status,peak,max,unique,bitrate,song title"; the song title may hold commas.
 */
public class RemoteInfoLoader extends TrackInfoLoader<String> {
	/** Codes -1 and -3 tell that the URL has no status page; -2 is a passing failure. */
	public interface ResultListener {
		void onResult(ShoutcastInfo info);
		void onError(String url, int errorCode);
	}

	private static final int TIMEOUT_MILLIS = 10000;
	/** The page is one short line; a server that sends the stream instead is cut off here. */
	private static final int MAX_BYTES = 8192;

	public RemoteInfoLoader(InfoListener listener) {
		super(listener);
	}

	@Override
	protected ShoutcastInfo load(String streamUrl) throws IOException {
		URL stream = new URL(streamUrl);
		URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		// SHOUTcast serves the page only to browsers; other clients get the stream.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			// Any status other than 200 fails before the body is read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + page);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[1024];
				int n;
				// The cap is checked before each read, so the body stops growing once it reaches
				// 8192 bytes, with at most 1023 bytes more from the last read.
				while (body.size() < MAX_BYTES && (n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			// fromHtml drops tags such as body, which leaves the bare comma line. trim then
			// removes the surrounding whitespace and line breaks.
			String line = Html.fromHtml(body.toString("UTF-8")).toString().trim();
			// A limit of 7 keeps any later commas in the title. "5,1,9,100,7,128,Artist, Song"
			// gives the title "Artist, Song".
			String[] fields = line.split(",", 7);
			if (fields.length < 7) {
				throw new IllegalStateException("Not a status page: " + page);
			}
			try {
				return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
						Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
						Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
			} catch (NumberFormatException e) {
				throw new IllegalStateException("Not a status page: " + page, e);
			}
		} finally {
			connection.disconnect();
		}
	}
}

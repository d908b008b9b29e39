/*
 * Reads JPEG frames one after another from an HTTP response stream, where each frame is preceded
 * by text headers. connect or connectUnchecked opens the stream and stores the reader and response
 * in static fields. readBitmap then finds each frame's start bytes and takes the frame length from
 * a Content-Length header or, failing that, from where the end bytes lie. It decodes that many
 * bytes into a Bitmap. Mark and reset let it scan ahead up to 40100 bytes and then re-read the
 * same bytes.
 */
package com.pelnevan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class JpegFrameReader extends DataInputStream {
	static JpegFrameReader instance;
	static HttpResponse httpClient;
	
	private final byte[] startMarker = {-1,-40}; //{0xff,0xd8};
	private final byte[] endMarker = {-1,-39}; //{0xff,0xd9};
	private final String contentLengthHeader = "Content-Length";
	private int contentLength = -1;

	public JpegFrameReader(InputStream input) {
		// Uses the same 40100-byte size as the mark limit in readBitmap and the scan window in
		// findMarker.
		super(new BufferedInputStream(input, 40100));
	}
	
	public static JpegFrameReader connect(String urlString) {
		//connectivity check; a failed request is ignored, a non-200 answer aborts
		try {
			DefaultHttpClient client = new DefaultHttpClient();
			try {
			    HttpGet httpGet = new HttpGet("http://www.google.com.tw/");
			    int code = client.execute(httpGet).getStatusLine().getStatusCode();
			    if ( code != 200) return null;
			} finally {
				client.getConnectionManager().shutdown();
			}
		} catch (IOException e) {
		}
		
		// A fresh client serves the stream and is not shut down, since the returned reader keeps
		// reading its response.
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			httpClient = client.execute(new HttpGet(URI.create(urlString)));
			instance = new JpegFrameReader(httpClient.getEntity().getContent());
			return instance;
			//to read a bitmap, call instance.readBitmap()
			//to reconnect, call JpegFrameReader.connect()
			//to release the connection, call instance.close()
		} catch (IOException e) {}
		
		return null;
	}
	
	public static JpegFrameReader connectUnchecked(String urlString) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			httpClient = client.execute(new HttpGet(URI.create(urlString)));
			instance = new JpegFrameReader(httpClient.getEntity().getContent());
		} catch (IOException e) {}
		// On failure this returns whatever reader the static field held before, possibly null.
		return instance;
	}

	//return offset starting from 0, -1 to indicate not found
	private int findMarker(DataInputStream input, byte[] marker) throws IOException {
		int matches = 0;
	    // Scans at most 40100 bytes. readUnsignedByte throws EOFException if the stream ends
	    // first.
	    for (int i = 0; i < 40100; i++) {
	        byte nextByte = (byte) input.readUnsignedByte();
	        if (nextByte == marker[matches]) {
	            matches++;
	            if (matches == marker.length) return i + 1;
	        } else {
	            // On a mismatch, a byte equal to the marker's first byte restarts the match at
	            // one. For FF FF D8, the second FF keeps matches at 1, D8 completes the match, and
	            // 3 is returned.
	            matches = (nextByte == marker[0]) ? 1 : 0;
	        }
	    }
	    return -1;
	}

	//return offset starting from 0, -1 to indicate not found
	private int findMarkerOffset(DataInputStream input, byte[] marker) throws IOException {
	    int found = findMarker(input, marker);
	    // Turns the count past the marker's end into the marker's start. A marker after 100 header
	    // bytes gives 102, so 100.
	    return (found < 0) ? -1 : found - marker.length;
	}

	private int parseContentLength(byte[] headers) throws IOException {
	    ByteArrayInputStream headersIs = new ByteArrayInputStream(headers);
	    Properties props = new Properties();
	    // Properties accepts a colon as separator, so a "Content-Length: 5000" line maps to 5000.
	    // A missing header makes getProperty return null, and parseInt then throws
	    // NumberFormatException.
	    props.load(headersIs);
	    return Integer.parseInt(props.getProperty(contentLengthHeader));
	}

	private byte[] readFrame(int length) throws IOException {
	    ByteArrayOutputStream frame = new ByteArrayOutputStream(Math.min(length, 40100));
	    byte[] chunk = new byte[8192];
	    int remaining = length;
	    while (remaining > 0) {
	        int n = read(chunk, 0, Math.min(chunk.length, remaining));
	        // Fails instead of returning a short frame when the stream ends before length bytes
	        // have been read.
	        if (n < 0) throw new EOFException();
	        frame.write(chunk, 0, n);
	        remaining -= n;
	    }
	    return frame.toByteArray();
	}

	public Bitmap readBitmap() throws IOException {
	    mark(40100);
	    int headersStartPosition = findMarkerOffset(this, startMarker);
	    reset();
	    if (headersStartPosition < 0) {
	        throw new IOException("Frame start marker not found");
	    }
	    byte[] headers = new byte[headersStartPosition];
	    readFully(headers);
	    try {
	        contentLength = parseContentLength(headers);
	    } catch (NumberFormatException nfe) {
	        // Without a usable header, the length runs from the frame start through the end
	        // marker, scanning on from just past the headers. If the marker is not found in range,
	        // this yields -1.
	        contentLength = findMarker(this, endMarker);
	    }
	    if (contentLength < 0) {
	        throw new IOException("Invalid frame length: " + contentLength);
	    }
	    // Returns to the mark and skips the headers so the frame is read from its first byte,
	    // whichever way its length was found.
	    reset();
	    skipBytes(headersStartPosition);
	    byte[] frameBytes = readFrame(contentLength);
	    return BitmapFactory.decodeStream(new ByteArrayInputStream(frameBytes));
	}
}

/*
 * Starts the stubs XDocServer on a free local port, writes 50 lines of UTF-8 text to a temporary
 * file and opens it through JpdViewer.openXDoc, checking the page count and that getSource gives
 * back exactly the original bytes. It then posts the same bytes straight to the server asking for
 * pdf and expects a 400 answer.
 */
package com.hg.docviewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

import stubs.XDocServer;

public class XDocServerTest {

	@Test
	public void opensTextThroughServer() throws Exception {
		// Binding port 0 lets the operating system choose a free port; the socket is closed again
		// so that XDocServer.main can bind that same number.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		XDocServer.main(new String[]{String.valueOf(port)});
		String server = "http://127.0.0.1:" + port;

		StringBuffer text = new StringBuffer();
		for(int i=1; i<=50; i++){
			text.append("Line ").append(i).append("\n");
		}
		byte[] src = text.toString().getBytes("UTF-8");
		File file = File.createTempFile("xdoc", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), src);

		JpdViewer viewer = new JpdViewer();
		viewer.openXDoc(server, file.getPath());
		// The server puts 40 lines on a page; splitting the text gives 50 lines, so (50 + 39) / 40
		// = 2 pages.
		assertEquals(2, viewer.getPageCount());
		InputStream in = viewer.getSource();
		assertArrayEquals(src, in.readAllBytes());

		// The server converts only to jpd, txt and htm/html, so a request for pdf gets
		// "Unsupported format" with code 400.
		HttpURLConnection conn = (HttpURLConnection)new URL(server + "/xdoc?_func=to&_format=pdf").openConnection();
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(src);
		out.close();
		assertEquals(400, conn.getResponseCode());
		conn.disconnect();
	}
}

/*
 * Drives HTTPRequestThread.MakeHTTPCall against four endpoints: the stub Genie server from
 * Start.startServer, a port closed right after binding, a socket that is never served, and an
 * in-test HttpServer sending a chunked binary body. Each test waits until the Listener has been
 * handed the thread, then checks its final running state and the text or bytes it delivered. One
 * test shows that a timed-out call is reported a single time even after its connection ends.
 * Another shows that an identical call made while the first runs gets back that same thread
 * object.
 */
package com.brivolix.app_genie.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brivolix.app_genie.activity.Start;
import com.brivolix.app_genie.genieApplication;

import com.sun.net.httpserver.HttpServer;

import genie.stubserver.GenieServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Calls to the Genie server: how each ends, and identical calls sharing one thread. */
@RunWith(RobolectricTestRunner.class)
public class HTTPRequestThreadTest {
	/**
	 * Keeps every reported thread in arrival order, so a thread reported twice would appear twice,
	 * plus the text and bytes of the latest report.
	 */
	static final class Listener implements HTTPResultListener {
		final List<HTTPRequestThread> mDone = new ArrayList<HTTPRequestThread>();
		String mText;
		byte[] mBytes;

		public void onHTTPRequestDone(HTTPRequestThread h) {
			mText = h.getReturnedText();
			mBytes = h.getRawBytes();
			mDone.add(h);
		}
	}

	GenieServer server;
	ServerSocket silent;
	final Listener listener = new Listener();

	@Before
	public void setUp() throws Exception {
		server = Start.startServer();
		// Port 0 lets the system choose a free port; the chosen port is read back where it is
		// used.
		silent = new ServerSocket(0); // accepts, never answers
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		silent.close();
	}

	/**
	 * Blocks until this very thread is reported, so any state read afterwards is its final one.
	 */
	private HTTPRequestThread call(String url, String query, int timeout) throws Exception {
		HTTPRequestThread hrt = HTTPRequestThread.MakeHTTPCall(listener, null, url, query, true, false, timeout, 2L);
		Start.waitFor(() -> listener.mDone.contains(hrt));
		return hrt;
	}

	@Test
	public void anOkReplyIsReadAsText() throws Exception {
		// The stub server answers Genie_RequestRescrape with {"status":0} and no newline; the text
		// read back ends with one added.
		HTTPRequestThread hrt = call(genieApplication.URL_PREFIX, "Command=Genie_RequestRescrape&reason=test&pns=a", 5000);
		assertEquals(HTTPRequestThread.kOK, hrt.getRunningState());
		assertEquals("{\"status\":0}\n", listener.mText);
	}

	@Test
	public void aRefusedConnectionAnErrorStatusAndNoAnswerEndInTheirStates() throws Exception {
		// Binding and then closing at once leaves a port nothing listens on, so the connection is
		// refused.
		ServerSocket closed = new ServerSocket(0);
		int closedPort = closed.getLocalPort();
		closed.close();
		assertEquals(HTTPRequestThread.kCONNECTION_FAILED, call("http://127.0.0.1:" + closedPort + "/genie/Ctrl", "Command=Genie_GetTopApps", 5000).getRunningState());
		// The stub server answers an unknown command with HTTP 400, which ends as kCUSTOM_ERROR
		// rather than a connection failure.
		assertEquals(HTTPRequestThread.kCUSTOM_ERROR, call(genieApplication.URL_PREFIX, "Command=Genie_NoSuchCommand", 5000).getRunningState());
		// With a 300 ms timeout and a socket that never replies, the call ends as kTIMED_OUT.
		HTTPRequestThread timedOut = call("http://127.0.0.1:" + silent.getLocalPort() + "/genie/Ctrl", "Command=Genie_GetTopApps", 300);
		assertEquals(HTTPRequestThread.kTIMED_OUT, timedOut.getRunningState());
		silent.close(); // the server goes away after the timeout
		// join waits up to five seconds for the thread itself to end, and idling the main looper
		// runs anything posted there. A late second report or state change would therefore be
		// caught by the checks below.
		timedOut.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(HTTPRequestThread.kTIMED_OUT, timedOut.getRunningState());
		assertEquals(1, Collections.frequency(listener.mDone, timedOut)); // reported once
	}

	@Test
	public void aBinaryReplyWithoutContentLengthIsReadWhole() throws Exception {
		// The i * 7 pattern ties each byte to its index, so lost, repeated or reordered bytes fail
		// the array check.
		final byte[] body = new byte[300001];
		for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 7);
		HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		chunked.createContext("/", exchange -> {
			// the length in the server's own header, or none at all
			if (exchange.getRequestURI().getPath().equals("/told"))
				exchange.getResponseHeaders().set("bonfire-content-length", Integer.toString(body.length));
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			// With a response length of 0, the JDK's HttpServer sends the body chunked, with no
			// Content-Length header.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		chunked.start();
		try {
			// Both paths must deliver the whole 300001-byte body: /told gives its length only in
			// the server's own header, and /untold gives none.
			for (String path : Arrays.asList("/told", "/untold")) {
				final HTTPRequestThread hrt = HTTPRequestThread.MakeHTTPCall(listener, null,
						"http://127.0.0.1:" + chunked.getAddress().getPort() + path, "", false, true, 10000, 100L + path.length());
				Start.waitFor(() -> listener.mDone.contains(hrt));
				assertEquals(path, HTTPRequestThread.kOK, hrt.getRunningState());
				assertArrayEquals(path, body, listener.mBytes);
			}
		} finally {
			// stop(0) closes the server at once, without waiting for open exchanges to finish.
			chunked.stop(0);
		}
	}

	@Test
	public void anIdenticalCallWhileTheFirstRunsSharesItsThread() throws Exception {
		String url = "http://127.0.0.1:" + silent.getLocalPort() + "/genie/Ctrl";
		// The silent socket keeps the first call waiting until its 500 ms timeout. The second
		// call, with identical arguments, is made while the first runs and returns the same
		// thread, and a single report follows.
		HTTPRequestThread first = HTTPRequestThread.MakeHTTPCall(listener, null, url, "Command=Genie_GetTopApps", true, false, 500, 2L);
		HTTPRequestThread second = HTTPRequestThread.MakeHTTPCall(listener, null, url, "Command=Genie_GetTopApps", true, false, 500, 2L);
		assertSame(first, second);
		Start.waitFor(() -> !listener.mDone.isEmpty());
		assertEquals(1, listener.mDone.size());
	}
}

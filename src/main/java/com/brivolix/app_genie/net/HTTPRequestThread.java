/*
 * Runs one HTTP request on its own thread and hands the result to a listener through a handler.
 * MakeHTTPCall builds a key from the listener class, request id and raw query, reuses a
 * still-running thread held under that key in a shared static table or starts a new one, and
 * attaches a fresh handler either way. run() posts a timeout task on that handler, marks the
 * request in progress and calls connect(), which sends a POST, GET or EPost and stores the reply
 * as text or bytes. notifyDone() drops the key from the table and sends a "done" message; the
 * handler then calls onHTTPRequestDone and clears the stored reply.
 */
package com.brivolix.app_genie.net;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.brivolix.app_genie.genieApplication;
import com.brivolix.app_genie.local.Country;
import com.brivolix.app_genie.util.Utilities;
import com.brivolix.launcher.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

public final class HTTPRequestThread extends Thread {

	static boolean DEBUGGING = false;

	private DataInputStream mReturnedData = null;
	/**
	 * Set only for replies whose Content-Type contains "json" or "charset="; each line read is
	 * followed by "\n".
	 */
	private String mReturnedText = null;
	/**
	 * Starts from Content-Length, then a custom header, then the count actually read; a negative
	 * value means the size is still unknown.
	 */
	private int mReturnedDataLength;
	/**
	 * Assigned by MakeHTTPCall after construction; every update and the timeout task go through
	 * it.
	 */
	private HTTPResponseHandler mHandler;
	private byte[] mRawBytes;

	/**
	 * Shared across threads and keyed by mKey; notifyDone() or a handler-less run() removes the
	 * entry, and the handler hides the spinner only when the table is empty.
	 */
	static Hashtable<String,HTTPRequestThread> mCurrentlyRunningThreads = new Hashtable<String,HTTPRequestThread>();

	public String mKey;
	public String mURL;
	public String mQueryString;
	public Hashtable<String,String> mPostParams;
	public boolean mUseEPost;
	public boolean mExternalServer;
	/**
	 * States are ordered so that "<= kIN_PROGRESS" means unfinished, covering kUNKNOWN before
	 * run() and kIN_PROGRESS while connecting; larger values are final.
	 */
	public static final int kUNKNOWN = -1;
	public static final int kIN_PROGRESS = 0;
	public static final int kCONNECTION_FAILED = 2;
	public static final int kTIMED_OUT = 3;
	public static final int kOK = 4;
	public static final int kCUSTOM_ERROR = 5;
	/**
	 * Volatile because the timeout task posted through mHandler can change it while connect()
	 * checks it on this thread.
	 */
	private volatile int mRunningState;
	/**
	 * Milliseconds, as passed to postDelayed.
	 */
	private long mTimeoutThreshold;
	private long mRequestId;

	private HTTPRequestThread(final String key, final String url, final String query,
			final boolean epost, final boolean externalServer, final long timeoutThreshold,
			final long requestId) {
		super();
		mKey = key;
		mURL = url;
		mQueryString = query;
		mPostParams = null;
		mUseEPost = epost;
		mExternalServer = externalServer;
		// An external server never gets the EPost form, whatever was asked.
		if (mExternalServer) mUseEPost = false;
		mRunningState = kUNKNOWN;
		mTimeoutThreshold = timeoutThreshold;
		mRequestId = requestId;
	}

	/**
	 * The handler is given only weak references to the thread, the listener and the activity.
	 */
	public static HTTPRequestThread MakeHTTPCall(final HTTPResultListener hrl,
			final Activity activityForUI, final String url,
			final String queryString, boolean epost, boolean externalServer,
			final int timeout, final long reqID) {
		// Only non-external requests get the extra parameters from Utilities.AddParameters. The
		// key below still uses the unmodified query, so repeated calls with the same inputs map to
		// the same key.
		String modQueryString = queryString;
		if (!externalServer)
			modQueryString = Utilities.AddParameters(queryString);

		boolean reusing = false;
		HTTPRequestThread hrt;

		// Example: listener class "class X", reqID 7 and query "a=1" give the key "class X7a=1".
		String key = hrl.getClass().toString() + reqID + queryString;
		hrt = mCurrentlyRunningThreads.get(key);

		// A thread still unknown or in progress is shared by the duplicate call. A finished one is
		// replaced by a new thread under the same key.
		if (hrt != null && hrt.mRunningState <= kIN_PROGRESS) {
			if (DEBUGGING) Log.d("genie", "MakeHTTPCall using existing hrt for " + key);
			reusing = true;
		} else {
			if (DEBUGGING) Log.d("genie", "MakeHTTPCall starting NEW hrt for " + key);
			hrt = new HTTPRequestThread(key, url, modQueryString, epost, externalServer, timeout, reqID);
			mCurrentlyRunningThreads.put(key, hrt);
			if (DEBUGGING) Log.d("genie", "MakeHTTPCall(): mCurrentlyRunningThreads.size() = " + mCurrentlyRunningThreads.size());
		}

		// A new handler is made on every call and overwrites hrt.mHandler, so on reuse the latest
		// caller's listener and activity receive the later messages.
		HTTPResponseHandler handler = new HTTPResponseHandler(hrt,hrl,activityForUI) {

			@Override
			public final void handleMessage(final Message m) {
				HTTPRequestThread hrt = mHTTPRequestThread.get();
				HTTPResultListener hrl = mHTTPResultListener.get();
				Activity a = mActivity == null ? null : mActivity.get();
				if (hrl == null) {
					// the listener is only weakly held and may already have been collected
					String errmsg = "hrl was somehow null!";
					if (hrt != null) errmsg += " hrt.mKey=" + hrt.mKey;
					Log.e("genie", errmsg);
					if (a == null) Log.e("genie", "a was somehow null too!");
				} else if (hrt == null) {
					// the request thread is only weakly held and may already have been collected
					Log.e("genie", "hrt was somehow null!");
					if (a == null) Log.e("genie", "a was somehow null too!");
				} else {
					// Progress and status messages carry no "done" flag and are ignored here.
					boolean done = m.getData().getBoolean("done", false);

					if (done) {
						hrl.onHTTPRequestDone(hrt);
						// notifyDone() removed this request's key before sending, so an empty
						// table means no request is left to keep the spinner shown.
						if (a != null && mCurrentlyRunningThreads.size() == 0) {
							if (DEBUGGING) Log.d("genie", "HTTPResponseHandler.handleMesssage(): setProgressBarIndeterminateVisibility(false) because no http threads running");
							a.runOnUiThread(new Runnable() {
								public final void run() {a.setProgressBarIndeterminateVisibility(false);}
							});
						} else if (DEBUGGING) Log.d("genie", "HTTPResponseHandler.handleMesssage(): mCurrentlyRunningThreads.size() = " + mCurrentlyRunningThreads.size());
						// The reply is dropped once the listener returns, so a listener must copy
						// what it keeps inside onHTTPRequestDone.
						hrt.ClearMemory();
					}
				}
			}
		};
		hrt.mHandler = handler;

		if (activityForUI != null) activityForUI.runOnUiThread(new Runnable() {
			public final void run() {activityForUI.setProgressBarIndeterminateVisibility(true);}
		});

		// Thread.start() may run only once per thread, and a reused thread is already running.
		if (!reusing) hrt.start();

		return hrt;
	}

	/**
	 * Drops only the reply data; the length and state stay readable.
	 */
	public final void ClearMemory() {
		mReturnedData = null;
		mRawBytes = null;
		mReturnedText = null;
	}

	public final DataInputStream getReturnedData() {return mReturnedData;}
	public final String getReturnedText() {return mReturnedText;}
	public final byte[] getRawBytes() {return mRawBytes;}
	public final int getReturnedDataLength() {return mReturnedDataLength;}
	public final int getRunningState() {return mRunningState;}
	public final long getRequestId() {return mRequestId;}
	public static Hashtable<String,HTTPRequestThread> getActiveThreads() {return mCurrentlyRunningThreads;}

	private void updateStatusMessage(final String text) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("text", text);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}

	private void updateProgress(int progress) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("progress", progress);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * The key is removed before the done message so the handler sees the reduced table size. The
	 * state becomes kOK only from kIN_PROGRESS, so error and timeout states survive. No done
	 * message is sent if the listener has been collected.
	 */
	private void notifyDone() {
		mCurrentlyRunningThreads.remove(mKey);
		if (mHandler == null)
			Log.e("genie", "notifyDone() mHandler was null");
		else {
			updateProgress(100);
			if (mHandler.mHTTPResultListener == null)
				Log.e("genie", "notifyDone() mHandler.mHTTPResultListener was null");
			else {
				if (mHandler.mHTTPResultListener.get() == null) {
					Log.w("genie", "notifyDone() mHandler.mHTTPResultListener.get() was null");
				} else {
					if (mRunningState == kIN_PROGRESS) mRunningState = kOK;
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					b.putBoolean("done", true);
					msg.setData(b);
					mHandler.sendMessage(msg);
					if (DEBUGGING) Log.d("genie", "notifyDone() for " + mKey + " mRunningState=" + mRunningState + " mCurrentlyRunningThreads.size() = " + mCurrentlyRunningThreads.size());
				}
			}
		}

	}

	/**
	 * Sends the request in one of three forms, then reads a 200 reply. Progress runs 1, 10, 20, 50
	 * and then up to 100 while reading. Any exception ends in the catch below.
	 */
	private void connect() { // called from run() on this thread

		updateProgress(1);

		// Connect
		updateStatusMessage(genieApplication.mContext.getString(R.string.connecting)+"...");

		try {
			HttpURLConnection uc;
			// POST
			if (mPostParams != null) { // POST with the parameters from mPostParams
				// Example: params {a: "1 2", b: "x"} give "a=1+2&b=x", in the Hashtable's own key
				// order.
				String postString = "";
				boolean first = true;
				for (Iterator<String> itr = mPostParams.keySet().iterator(); itr.hasNext();) {
					String str = itr.next();
					postString += (first ? "" : "&") + str + "=" + URLEncoder.encode(mPostParams.get(str));
					first = false;
				}
				URL url = new URL(mURL);
				uc = (HttpURLConnection)url.openConnection();
				uc.setInstanceFollowRedirects(true);
				uc.setRequestMethod("POST");
				uc.setRequestProperty("Content-Type", "plain/text");
				// writeBytes writes one byte per char, so the string length equals the byte count
				// sent.
				uc.setRequestProperty("Content-Length", Integer.toString(postString.length()));
				uc.setUseCaches(false);
				uc.setDoInput(true);
				uc.setDoOutput(true);
				updateProgress(10);
				// post our data out
				DataOutputStream wr = new DataOutputStream(uc.getOutputStream());
				wr.writeBytes(postString);
				wr.flush();
				wr.close();
				updateProgress(20);
			} else if (!mUseEPost) { // GET - do it the easy way with just mQueryString
				URL url = null;
				if (mQueryString != null && mQueryString.length() > 0) {
					mURL += "?" + mQueryString;
					url = new URL(mURL);
				} else
					url = new URL(mURL);
				updateProgress(10);
				uc = (HttpURLConnection)url.openConnection();
				uc.setInstanceFollowRedirects(true);
				uc.setRequestMethod("GET");
				uc.connect();
				updateProgress(20);
			} else {
				// do the EPost.
				String theEQueryString = Utilities.EAEB64(mQueryString);
				// The query goes through Utilities.EAEB64 and is sent as the body. "/Ctrl" or
				// "/Controller" in the URL becomes "/CP".
				String postURL = mURL.replace("/Ctrl", "/CP").replace("/Controller", "/CP");
				URL url = new URL(postURL);
				uc = (HttpURLConnection)url.openConnection();
				uc.setInstanceFollowRedirects(true);
				uc.setRequestMethod("POST");
				uc.setRequestProperty("Content-Type", "plain/text");
				uc.setRequestProperty("Content-Length", Integer.toString(theEQueryString.length()));
				uc.setUseCaches(false);
				uc.setDoInput(true);
				uc.setDoOutput(true);
				updateProgress(10);
				//  data out
				DataOutputStream wr = new DataOutputStream(uc.getOutputStream());
				wr.writeBytes(theEQueryString);
				wr.flush();
				wr.close();
				updateProgress(20);
			}

			// If the timeout task has already marked the request timed out, the reply is not read.
			if (mRunningState <= kIN_PROGRESS) { // not killed
				int responseCode = uc.getResponseCode();

				updateProgress(50);

				if (mRunningState <= kIN_PROGRESS) { // not killed
					if (responseCode != HttpURLConnection.HTTP_OK) {
						updateStatusMessage("ERROR: rc=" + responseCode);
						Log.e("genie", "HTTPRequestThread.connect() responseCode=" + responseCode);
						mRunningState = kCUSTOM_ERROR;
					} else {

						// HTTP Response Is 200, we'll be returning the data.
						mReturnedDataLength = uc.getContentLength();

						String contentType = uc.getHeaderField("Content-Type");
						// For example, "application/json" or "text/html; charset=UTF-8" is read as
						// UTF-8 text; anything else, or no header, is read as bytes.
						if (contentType != null && (contentType.contains("json")
								||  contentType.contains("charset="))) {
							// text response, read it as UTF-8 lines
							BufferedReader reader = null;
							try {
								reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), "UTF-8"));
								mReturnedText = "";
								for (String line = reader.readLine(); line != null; line = reader.readLine()) mReturnedText += line + "\n";
							} finally {
								if (reader != null) try {reader.close();} catch (IOException ioe) {}
							}
						} else {
							if (mReturnedDataLength < 0) {
								// fall back to the server's own length header
								mReturnedDataLength = uc.getHeaderFieldInt("bonfire-content-length", -1);
							}

							// A zero or negative length, meaning no usable header, takes the
							// byte-by-byte branch below.
							if (mReturnedDataLength > 0) {
								// size is known, so read it in bulk
								updateStatusMessage(genieApplication.mContext.getString(R.string.fetching) + " " + Country.mNumberFormatter.format(mReturnedDataLength) + " " + genieApplication.mContext.getString(R.string.bytes));
								// The bare exception is caught below and marks the request failed.
								if (mReturnedDataLength > 10000000) throw new Exception(); // refuse responses over 10,000,000 bytes
								mRawBytes = new byte[mReturnedDataLength];

								DataInputStream temp = new DataInputStream(uc.getInputStream());

								// read in bulk until the buffer is full; if a bulk read throws, go on
								// filling it byte by byte from where it got to until read() returns -1
								int x = 0, y = 0;
								// Progress maps the bytes read onto 50 to 100. For example, 2,500
								// of 10,000 bytes gives 50*2500/10000+50 = 62. The loop stops when
								// the buffer is full or read returns -1.
								for (y = 0; y != -1 && x < mReturnedDataLength; ) try {
									y = temp.read(mRawBytes, x, (mReturnedDataLength - x));
									x += y;
									updateProgress((50 * x / mReturnedDataLength) + 50);
								} catch(Exception e) {
									updateStatusMessage(genieApplication.mContext.getString(R.string.refetching) + " " + Country.mNumberFormatter.format(mReturnedDataLength) + " " + genieApplication.mContext.getString(R.string.bytes) + " due to " + e.toString());
									int pos = x;
									y = temp.read();
									while (y != -1) {
										mRawBytes[pos++] = (byte)y;
										y = temp.read();
										if (mRunningState > kIN_PROGRESS) return;
									}
									y = -1;
								}
								// An abort returns without setting mReturnedData; run() then
								// reports done only if the request did not time out.
								if (mRunningState > kIN_PROGRESS) return;

								mReturnedData = new DataInputStream(new ByteArrayInputStream(mRawBytes));
								temp.close();
								temp = null;
							} else {
								// no size information, so read it byte by byte
								updateStatusMessage(genieApplication.mContext.getString(R.string.fetching));
								int x = 0;
								int y = 0;
								// Bytes are collected in a 300,000-byte buffer, doubled whenever it
								// fills, then copied into an array of the exact count read.
								byte[] paddedData = new byte[300000];
								DataInputStream temp = new DataInputStream(uc.getInputStream());
								y = temp.read();
								while (y != -1) {
									if (x == paddedData.length) paddedData = Arrays.copyOf(paddedData, 2 * x);
									paddedData[x++] = (byte)y;
									y = temp.read();
									if (mRunningState > kIN_PROGRESS) return;
								}

								mRawBytes = new byte[x];
								for (y = 0; y < x; y++) mRawBytes[y] = paddedData[y];
								mReturnedDataLength = x;
								mReturnedData = new DataInputStream(new ByteArrayInputStream(mRawBytes));
								temp.close();
								temp = null;
							}
						}
						updateStatusMessage(genieApplication.mContext.getString(R.string.fetched) + " " + Country.mNumberFormatter.format(mReturnedDataLength) + " " + genieApplication.mContext.getString(R.string.bytes));
					}
				}
			}
		} catch (Exception e) {
			// A request that times out keeps kTIMED_OUT, because its done message was already sent
			// by the timeout task.
			updateStatusMessage(genieApplication.mContext.getString(R.string.connection_failed) + " Exception: " + e);
			Log.e("genie", "HTTPRequestThread.connect() " + e + " for " + mURL);
			// A timed-out request keeps its state, so it is not reported a second time.
			if (mRunningState != kTIMED_OUT) mRunningState = kCONNECTION_FAILED;
		}
	}

	// Do the http request. Not called directly, but rather run on this thread after start().
	public final void run() {

		// If the request is still in progress when the delay ends, the task marks it timed out and
		// calls notifyDone() itself. The state check makes it do nothing after connect() has ended
		// in any other state.
		final Runnable task = new Runnable() {
			public final void run() {
				if (mRunningState == kIN_PROGRESS) {
					mRunningState = kTIMED_OUT;
					updateStatusMessage(genieApplication.mContext.getString(R.string.connection_timed_out));
					notifyDone();
				}
			}
		};

		// Without a handler nothing could be reported, so the entry is just dropped from the
		// table.
		if (mHandler == null) {
			Log.w("genie", "HTTPRequestThread.run(): hrt " + mKey + " had mHandler null before we even started connection");
			mCurrentlyRunningThreads.remove(mKey);
		} else {
			mHandler.removeCallbacks(task);
			// The timeout is armed before the state becomes kIN_PROGRESS. The task only fires on
			// kIN_PROGRESS, so an early tick does nothing.
			mHandler.postDelayed(task, mTimeoutThreshold);
			mRunningState = kIN_PROGRESS;
			connect();

			// Skipping the call after a timeout keeps the listener from being told twice.
			if (mRunningState != kTIMED_OUT) notifyDone();
		}
	}
}

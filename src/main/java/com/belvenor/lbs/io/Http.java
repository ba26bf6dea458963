/*
 * Sends form-encoded POST requests to an API server and multipart image uploads to a file server
 * on worker threads. It hands each result to a callback through a Handler created on the calling
 * thread. post registers one Handler per callback in mHttpHandlerList, and a worker thread calls
 * httpPost. That Handler then gets what 1 with the parsed JSON, or what 0 with an error text that
 * is shown as a toast. upload shrinks and recompresses each image in uploadFile before posting it,
 * while pushMsg posts to any URL through the static pushMsgPost. Requests made by post share one
 * static HttpClient with a thread-safe connection manager; uploads and pushes each build their own
 * client and shut it down afterwards.
 */
package com.belvenor.lbs.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.belvenor.lbs.APP;
import com.belvenor.lbs.Config;
import com.belvenor.lbs.R;
import com.belvenor.lbs.util.ImageTool;
import com.belvenor.lbs.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Http {

	/**
	 * Shared by every Http instance: the first constructor call builds it and later instances
	 * reuse it.
	 */
	private static HttpClient mHttpClient;

	/**
	 * Set only in the constructor, so this instance does not see later changes in connectivity.
	 */
	private boolean isNetConnected = false;
	private String mApiPath = Config.api_web_server;

	private APP mApp;
	private HttpCallback _httpCallback;
	/**
	 * Maps each in-flight callback to its Handler. A post whose callback is already present
	 * returns without sending, so repeat requests with the same callback are dropped until the
	 * first one ends. Access is synchronized on the map because the worker thread also removes
	 * entries.
	 */
	private HashMap<HttpCallback, Handler> mHttpHandlerList = new HashMap<HttpCallback, Handler>();
	private Handler uploadHandler;
	private Handler pushHandler;
	private Context mContext;

	/**
	 * Registers http on port 80 and https on 443, and sets both the socket read timeout and the
	 * connect timeout to 45000 ms.
	 */
	public Http(Context context) {
		mContext = context.getApplicationContext();
		// Only the first Http built configures the shared client; apiPath and context given later
		// do not change it.
		if (mHttpClient == null) {
			// sets up parameters
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory
					.getSocketFactory(), 443));

			HttpParams params = new BasicHttpParams();
			params.setParameter("http.socket.timeout", 45000);

			// sets the connection timeout
			params.setParameter("http.connection.timeout", 45000);

			// sets the socket factory and parameters to the manager
			ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(
					params, schemeRegistry);

			mHttpClient = new DefaultHttpClient(cm, params);
		}

		// The application context must be an APP, or this cast throws ClassCastException.
		mApp = (APP) mContext;
		isNetConnected = Utils.isNetworkAvailable(mContext);

	}

	/**
	 * Like the one-argument constructor, but post requests go to apiPath instead of the configured
	 * web server.
	 */
	public Http(Context context, String apiPath) {
		this(context);
		mApiPath = apiPath;
	}

	/**
	 * Posts params to mApiPath with the session cookie and returns the parsed JSON. It returns
	 * null when a 200 body is empty or is not valid JSON, and throws ServerException for any other
	 * status. params is changed in place.
	 */
	private JSONObject httpPost(ArrayList<NameValuePair> params)
			throws Exception {
		HttpPost mPost = new HttpPost(mApiPath);
		mPost.setHeader("Cookie", "ASP.NET_SessionId=" + mApp.getSessionID());
		String method = "";
		JSONObject r = null;

		boolean hasUsername = false;
		boolean hasPassword = false;

		// The method value is used only to label the log lines.
		for (NameValuePair item : params) {
			if (item.getName().equals("username")) {
				hasUsername = true;
			}
			if (item.getName().equals("password")) {
				hasPassword = true;
			}
			if (item.getName().equals("method")) {
				method = item.getValue();
			}
		}

		// Credentials supplied by the caller are kept; only a missing username or password is
		// filled in from the values stored in APP.
		if (hasUsername == false || hasPassword == false) {
			if (!hasUsername) {
				params.add(new BasicNameValuePair("username", mApp.getUName()));
			}
			if (!hasPassword) {
				params.add(new BasicNameValuePair("password", mApp
						.getUPassword()));
			}
		}
		params.add(new BasicNameValuePair("os", Config.OS));

		mPost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

		// the password is masked before the parameters are logged
		ArrayList<NameValuePair> logParams = new ArrayList<NameValuePair>();
		// Builds a separate list for logging; the pairs actually sent keep the real password.
		for (NameValuePair item : params) {
			logParams.add(item.getName().equals("password")
					? new BasicNameValuePair("password", "***") : item);
		}
		Utils.log(1, "Http post [" + method + "]: " + logParams);

		HttpResponse httpResponse = mHttpClient.execute(mPost);

		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			String result = EntityUtils.toString(httpResponse.getEntity());

			Utils.log(1, "Http result [" + method + "]: " + result);
			try {
				if (result.length() > 0) {
					r = new JSONObject(result);
				}
			} catch (JSONException e) {
				Utils.log(4, "Http Http.httpPost:string to JSON object is error.");
			}
		} else {
			if (httpResponse.getEntity() != null) {
				// Drains the body so the connection goes back to the shared pool before the
				// exception is thrown.
				httpResponse.getEntity().consumeContent();
			}
			throw new ServerException();
		}

		return r;
	}

	/**
	 * Client-side call: hides the loading indicator and reports errors as toasts.
	 */
	public void post(ArrayList<NameValuePair> params, HttpCallback httpCallback) {
		this.post(params, false, httpCallback);
	}

	/**
	 * Starts the request and returns at once. With isServerSide true, the loading indicator is
	 * left alone, the offline check is skipped, and failures send no message, so the callback is
	 * not called on error.
	 */
	public void post(final ArrayList<NameValuePair> params,
			final boolean isServerSide, final HttpCallback httpCallback) {

		// Kept in a field shared by all posts of this instance: onDestroy nulls it and so stops
		// delivery for every pending request, until the next post sets it again.
		_httpCallback = httpCallback;
		// Built on the calling thread, so that thread needs a Looper, and handleMessage runs
		// there.
		Handler HttpHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Removing the callback here also covers the offline path, where no worker runs.
				synchronized (mHttpHandlerList) {
					mHttpHandlerList.remove(httpCallback);
				}

				if (!isServerSide) {
					Utils.hideLoading();
				}

				switch (message.what) {
				// Error case: the toast shows the text, then the callback receives null.
				case 0:
					Utils.showToast(mContext, (String) message.obj,
							Toast.LENGTH_LONG);
					if (_httpCallback != null && httpCallback != null) {
						httpCallback.onLoaded(null);
					}
					break;
				case 1:
					if (_httpCallback != null && httpCallback != null) {
						httpCallback.onLoaded((JSONObject) message.obj);
					}
					break;
				}
			}
		};

		// Registration has to come before the thread starts, because the worker looks its Handler
		// up in the map and exits if it is gone; clearing the map first cancels the request.
		synchronized (mHttpHandlerList) {
			if (!mHttpHandlerList.containsKey(httpCallback)) {
				mHttpHandlerList.put(httpCallback, HttpHandler);
			} else {
				return;
			}
		}

		// When offline at construction time and not server-side, the error goes through the
		// Handler without starting a thread.
		if (isNetConnected == false && !isServerSide) {
			String object = "Http.post:"
					+ mContext.getString(R.string.http_error_0);
			Message message = HttpHandler.obtainMessage(0, object);
			HttpHandler.sendMessage(message);
			return;
		}

		Thread t = new Thread("WRU.HttpThread") {
			@Override
			public void run() {
				// Read from the map rather than captured, so onDestroy can cancel a worker that
				// has not reached this lookup.
				Handler HttpHandler;
				synchronized (mHttpHandlerList) {
					if (!mHttpHandlerList.containsKey(httpCallback)) {
						return;
					}
					HttpHandler = mHttpHandlerList.get(httpCallback);
				}

				try {
					JSONObject jObject = httpPost(params);

					Message message = HttpHandler.obtainMessage(1, jObject);

					HttpHandler.sendMessage(message);
				} catch (UnknownHostException e) {
					// Host unknown
					if (isNetConnected) {
						if (!isServerSide) {
							Message message = HttpHandler
									.obtainMessage(
											0,
											mContext.getString(R.string.http_error_1));
							HttpHandler.sendMessage(message);
						}
					}

				} catch (SocketTimeoutException e) {
					// timeout
					if (isNetConnected) {
						if (!isServerSide) {
							Message message = HttpHandler
									.obtainMessage(
											0,
											mContext.getString(R.string.http_error_2));
							HttpHandler.sendMessage(message);
						}
					}

				} catch (ConnectTimeoutException e) {
					// timeout
					if (isNetConnected) {
						if (!isServerSide) {
							Message message = HttpHandler
									.obtainMessage(
											0,
											mContext.getString(R.string.http_error_2));
							HttpHandler.sendMessage(message);
						}
					}

				} catch (ServerException e) {
					// server answered with an error status
					if (isNetConnected) {
						if (!isServerSide) {
							Message message = HttpHandler
									.obtainMessage(
											0,
											mContext.getString(R.string.http_error_3));
							HttpHandler.sendMessage(message);
						}
					}

				} catch (SocketException e) {
					// connection error
					if (isNetConnected) {
						if (!isServerSide) {
							Message message = HttpHandler
									.obtainMessage(
											0,
											mContext.getString(R.string.http_error_4));
							HttpHandler.sendMessage(message);
						}
					}

				} catch (Exception e) {
					if (isNetConnected) {
						if (!isServerSide) {
							Message message = HttpHandler
									.obtainMessage(0, "Http.post:"
											+ e.toString());
							HttpHandler.sendMessage(message);
						}
					}

				} finally {
					// Frees the callback so it can post again, even when no message was sent.
					synchronized (mHttpHandlerList) {
						mHttpHandlerList.remove(httpCallback);
					}
				}

			}
		};

		t.start();

	}

	/**
	 * Uploads each path in srcs in order on one worker thread. The callback gets the result
	 * strings of the files whose reply had code 1; failed files are skipped, so the list can be
	 * shorter than srcs, or empty. isHead makes uploadFile crop to a square, and hasChildProceed
	 * true leaves the loading indicator up.
	 */
	public void upload(final ArrayList<String> srcs,
			final boolean hasChildProceed, final boolean isHead,
			final UploadCallback callback) {

		uploadHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {

				if (callback != null) {
					try {
						// The cast is unchecked; a ClassCastException is logged and the loading
						// logic below still runs.
						callback.onLoaded((ArrayList<String>) message.obj);
					} catch (ClassCastException e) {
						Utils.log(1, "Http ClassCastException: " + e.toString());
					}
				}

				if (!hasChildProceed) {
					Utils.hideLoading();
				}

				if (message.obj == null && isNetConnected) {
					//  need to kill progress, displayed when uploading
					Utils.hideLoading();

					Utils.showToast(mContext,
							mContext.getString(R.string.http_error_2));
				}

			}
		};

		// When offline: a toast, then the callback gets an empty list through the Handler.
		if (isNetConnected == false) {
			Utils.showToast(mContext, mContext.getString(R.string.http_error_0));
			Message message = uploadHandler.obtainMessage(0, new ArrayList<String>());
			uploadHandler.sendMessage(message);
			uploadHandler = null;
			return;
		}

		// Captured locally, because the field is cleared after sending and is replaced by any
		// later upload call.
		final Handler handler = uploadHandler;
		Thread t = new Thread("WRU.UploadThread") {
			@Override
			public void run() {
				ArrayList<String> uploaded = new ArrayList<String>();
				for (int i = 0; i < srcs.size(); i++) {
					try {
						JSONObject re = uploadFile(srcs.get(i), isHead);
						// A null re (failed crop or empty reply) throws NullPointerException here;
						// it is logged below and the file is skipped.
						if (re.getInt("code") == 1)
							uploaded.add(re.getString("result"));

					} catch (ConnectTimeoutException e) {
						// timeout
						try {
							// Wrapped so that a failure to show the toast from this worker is only
							// logged and the loop goes on.
							Utils.showToast(mContext, mContext
									.getString(R.string.http_error_2));
						} catch (Exception exp) {
							Utils.log(4, exp.toString());
						}
					} catch (Exception e) {
						Utils.log(4, e.toString());
					}
				}

				Message message = handler.obtainMessage(0, uploaded);
				handler.sendMessage(message);
				uploadHandler = null;
			}
		};
		t.start();
	}

	/**
	 * Prepares the image, then posts it as the multipart part pic together with imei, os and
	 * method fields. Returns the parsed JSON, or null on a non-200 status, an empty or invalid
	 * body, or a failed crop.
	 */
	private JSONObject uploadFile(String uploadFile, boolean isHead)
			throws IOException {

		String result = "";
		JSONObject r = null;
		HttpClient httpClient = new DefaultHttpClient();
		File _file = new File(uploadFile);
		String _pathCopy = null;
		File _fileCopy = null;
		boolean isChanged = false;
		// ===== image resize =====

		Bitmap bm = ImageTool.decodeFile(_file);
		Bitmap.CompressFormat cf = null;

		// A non-square head image is cropped; a null crop returns null before any request is made.
		if (isHead && bm.getWidth() != bm.getHeight()) {
			bm = ImageTool.ImageCrop(bm);
			if (bm == null) return null;
			isChanged = true;
		}

		// Caps the width at 400 and keeps the aspect ratio: 1200x900 becomes 400x300
		// (900*400/1200).
		if (bm.getWidth() > 400) {
			bm = ImageTool.ImageScale(bm, 400,
					bm.getHeight() * 400 / bm.getWidth());
			isChanged = true;
		}

		// Only png keeps PNG; jpg, jpeg and any other extension are encoded as JPEG.
		if (Utils.getExt(uploadFile).equals("jpg")
				|| Utils.getExt(uploadFile).equals("jpeg")) {
			cf = Bitmap.CompressFormat.JPEG;
		} else if (Utils.getExt(uploadFile).equals("png")) {
			cf = Bitmap.CompressFormat.PNG;
		} else {
			cf = Bitmap.CompressFormat.JPEG;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(cf, 100, baos);
		int bmDataLength = baos.size();
		// Integer division: 102399 bytes gives 99, which leaves isChanged alone; 103424 bytes
		// gives 101, which forces a copy.
		if (bmDataLength / 1024 > 100) {
			isChanged = true;
		}
		baos.close();

		if (isChanged == true) {
			// The copy sits next to the source, so /a/b.jpg becomes /a/b_copy.jpg; a path with no
			// dot throws StringIndexOutOfBoundsException.
			int dotPosition = uploadFile.lastIndexOf(".");
			_pathCopy = uploadFile.substring(0, dotPosition) + "_copy"
					+ uploadFile.substring(dotPosition);
			_fileCopy = new File(_pathCopy);

			FileOutputStream outStream = new FileOutputStream(_pathCopy, false);

			// Output over 100 KiB at quality 100 is rewritten at 95; smaller output stays at 100.
			if (bmDataLength > 100 * 1024) {
				bm.compress(cf, 95, outStream);

			} else {
				bm.compress(cf, 100, outStream);
			}

			outStream.close();
		}

		// The bitmap is freed before the request; only the file on disk is sent.
		if (!bm.isRecycled()) {
			bm.recycle();
		}

		// ===== //image resize =====

		HttpPost httpPost = new HttpPost(Config.api_file_server_upload);
		MultipartEntity entity = new MultipartEntity();

		FileBody body;

		entity.addPart("imei", new StringBody(Config.IMEI));
		entity.addPart("os", new StringBody(Config.OS));
		entity.addPart("method", new StringBody("upload"));
		// Sends the rewritten copy when one was made, otherwise the original file as it is.
		if (_fileCopy != null) {
			body = new FileBody(_fileCopy);
		} else {
			body = new FileBody(_file);
		}

		entity.addPart("pic", body);
		httpPost.setEntity(entity);
		try {
			HttpResponse response = httpClient.execute(httpPost);

			if (response.getStatusLine().getStatusCode() == 200) {
				result = EntityUtils.toString(response.getEntity());

			}

			if (result.length() > 0) {
				r = new JSONObject(result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Runs whether or not the post succeeded: deletes the temporary copy and shuts down
			// this request's own client.
			if (_fileCopy != null) {
				Utils.delFile(_pathCopy);
			}
			httpClient.getConnectionManager().shutdown();
		}
		return r;
	}

	/**
	 * Clears pending registrations, so workers that have not yet looked up their Handler exit, and
	 * nulls _httpCallback so no callback is delivered until the next post.
	 */
	public void onDestroy() {
		mHttpHandlerList.clear();
		_httpCallback = null;
	}

	/**
	 * Posts params to url on a worker thread and gives pushCallback the JSON, which may be null.
	 * When offline, or if an exception reaches the worker, a toast is shown and the callback is
	 * not called.
	 */
	public void pushMsg(final String url, final ArrayList<NameValuePair> params,
			final HttpCallback pushCallback) {

		pushHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {

				switch (message.what) {
				case 0:
					Utils.showToast(mContext, (String) message.obj,
							Toast.LENGTH_LONG);
					break;
				case 1:
					if (pushCallback != null) {
						pushCallback.onLoaded((JSONObject) message.obj);
					}
					break;
				}
			}
		};

		if (isNetConnected == false) {
			Message message = pushHandler.obtainMessage(0,
					mContext.getString(R.string.http_error_0));
			pushHandler.sendMessage(message);
			pushHandler = null;
			return;
		}

		final Handler handler = pushHandler;
		Thread t = new Thread("WRU.HttpThread") {
			@Override
			public void run() {

				try {
					JSONObject jObject = Http.pushMsgPost(url, params);
					Message message = handler.obtainMessage(1, jObject);
					handler.sendMessage(message);
				} catch (Exception e) {
					if (isNetConnected) {
						Message message = handler.obtainMessage(0,
								"Http.post:" + e.toString());
						handler.sendMessage(message);
					}
				} finally {
					pushHandler = null;
				}
			}
		};

		t.start();
	}

	/**
	 * Blocking call that builds a one-off client, so it must run off the UI thread. Returns null
	 * on a non-200 status, an empty or invalid body, or an encoding, protocol or I/O error; those
	 * errors are logged, not thrown.
	 */
	public static JSONObject pushMsgPost(String url,
			ArrayList<NameValuePair> nameValuePairs) throws Exception {

		JSONObject rjson = null;

		HttpClient httpclient = new DefaultHttpClient();

		String htemp = url;

		HttpPost httppost = new HttpPost(htemp);

		Utils.log(1, htemp);

		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);

			if (response != null) {
				String result = "";

				if (response.getStatusLine().getStatusCode() == 200) {
					result = EntityUtils.toString(response.getEntity());

					Utils.log(1, "Http result [" + htemp + "]: " + result);
				}
				try {
					if (result.length() > 0) {
						rjson = new JSONObject(result);
					}
				} catch (JSONException e) {
					Utils.log(4, "Http Http.postMessage:string to JSON object is error.");
				}
			}

		} catch (UnsupportedEncodingException e) {
			Utils.log(1, "UnsupportedEncodingException");
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			Utils.log(1, "ClientProtocolException");
			e.printStackTrace();
		} catch (IOException e) {
			Utils.log(1, "IOException");
			e.printStackTrace();
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return rjson;
	}

	public interface HttpCallback {
		public void onLoaded(JSONObject result);
	}

	public interface UploadCallback {
		public void onLoaded(ArrayList<String> result);
	}

	/**
	 * Marks a non-200 reply so post can map it to its own message.
	 */
	private class ServerException extends HttpException {
	};
}

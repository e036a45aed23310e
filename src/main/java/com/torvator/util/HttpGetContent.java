/*
 * Downloads an HTTP resource with the Apache HttpClient and returns it as bytes, a stream, text or
 * a bitmap. getHttpByteArray does all the work. It builds its settings from a Properties object,
 * which defaults to getPropertis, and lets getUri append the query string. It then sends a POST
 * when form parameters are given and a GET otherwise, and reads the whole body into memory. The
 * stream, string and bitmap variants all call it and wrap the bytes it returns. No state is shared
 * between calls, because each call builds and shuts down its own client.
 */
package com.torvator.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public abstract class HttpGetContent {
	/**
	 * The defaults are kept as strings so that getPropertis can put them straight into a
	 * Properties object; the timeouts are parsed as milliseconds.
	 */
	public static final String TAG = "HttpGetContent";
	public static final String HTTP_GET_CHARSET = "UTF-8";
	public static final String HTTP_POST_CHARSET = "UTF-8";
	public static final String HTTP_CONTENT_CHARSET = "UTF-8";
	public static final String HTTP_CONNECTION_TIMEOUT = "5000";
	public static final String HTTP_SOCKET_TIMEOUT = "3000";

	/**
	 * Proxy keys are added only when the matching system property is non-empty, and
	 * getHttpByteArray applies a proxy only when both host and port are present.
	 */
	public static Properties getPropertis() {
		Properties properties = new Properties();
		properties.setProperty("get.charset", HTTP_GET_CHARSET);
		properties.setProperty("post.charset", HTTP_POST_CHARSET);
		properties.setProperty("content.charset", HTTP_CONTENT_CHARSET);
		properties.setProperty("http.connection.timeout", HTTP_CONNECTION_TIMEOUT);
		properties.setProperty("http.socket.timeout", HTTP_SOCKET_TIMEOUT);
		String proxyHost = System.getProperty("http.proxyHost");
		if ((proxyHost != null) && (!proxyHost.equals(""))) {
			properties.put("http.proxy.host", proxyHost);
		}
		String proxyPort = System.getProperty("http.proxyPort");
		if ((proxyPort != null) && (!proxyPort.equals(""))) {
			properties.put("http.proxy.port", proxyPort);
		}
		return properties;
	}

	/**
	 * With a null or empty list, uri comes back unchanged. Otherwise the parameters are encoded,
	 * e.g. "path/p?a=1" plus [b=2] gives "path/p?a=1&b=2", and "path/p" gives "path/p?b=2". A null
	 * defCharset falls back to UTF-8.
	 */
	public static String getUri(String uri, List<NameValuePair> getParams, String defCharset) {
		String rv = uri;
		if ((getParams != null) && (getParams.size() >= 1)) {
			String charset = HTTP_GET_CHARSET;
			if (defCharset != null) {
				charset = defCharset;
			}
			String getParamString = URLEncodedUtils.format(getParams, charset);
			if (uri.contains("?")) {
				rv = String.format("%s&%s", uri, getParamString);
			} else {
				rv = String.format("%s?%s", uri, getParamString);
			}
		}
		return rv;
	}

	public static byte[] getHttpByteArray(String uri, List<NameValuePair> getParams, List<NameValuePair> postParams) throws IOException {
		return getHttpByteArray(uri, getParams, postParams, null);
	}

	/**
	 * Each key found in properties overrides the matching constant, and missing keys keep the
	 * constant. A non-numeric timeout or port string makes Integer.parseInt throw
	 * NumberFormatException before any request is sent.
	 */
	public static byte[] getHttpByteArray(String uri, List<NameValuePair> getParams, List<NameValuePair> postParams, Properties properties) throws IOException {
		byte[] rv = null;
		String uriString = null;
		Integer httpConnectionTimeout = Integer.parseInt(HTTP_CONNECTION_TIMEOUT);
		Integer httpSocketTimeout = Integer.parseInt(HTTP_SOCKET_TIMEOUT);
		String getCharset = HTTP_GET_CHARSET;
		String postCharset = HTTP_POST_CHARSET;
		String contentCharset = HTTP_CONTENT_CHARSET;
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		// A null properties argument is the only case in which the system proxy settings are
		// picked up, through getPropertis.
		if (properties == null) {
			properties = getPropertis();
		}
		if (properties.getProperty("content.charset") != null) {
			contentCharset = properties.getProperty("content.charset");
		}
		HttpProtocolParams.setContentCharset(httpParams, contentCharset);
		if (properties.getProperty("http.connection.timeout") != null) {
			httpConnectionTimeout = Integer.parseInt(properties.getProperty("http.connection.timeout"));
		}
		if (properties.getProperty("http.socket.timeout") != null) {
			httpSocketTimeout = Integer.parseInt(properties.getProperty("http.socket.timeout"));
		}
		if (properties.getProperty("get.charset") != null) {
			getCharset = properties.getProperty("get.charset");
		}
		if (properties.getProperty("post.charset") != null) {
			postCharset = properties.getProperty("post.charset");
		}
		// Host and port must both be set; a host without a port leaves the request going direct.
		if ((properties.getProperty("http.proxy.host") != null) && (properties.getProperty("http.proxy.port") != null)) {
			String proxyHost = properties.getProperty("http.proxy.host");
			Integer proxyPort = Integer.parseInt(properties.getProperty("http.proxy.port"));
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			httpParams.setParameter("http.route.default-proxy", proxy);
		}
		// The query string is encoded with get.charset, while the POST body below uses
		// post.charset.
		uriString = getUri(uri, getParams, getCharset);
		Log.d(TAG, String.format("URL:%s", uriString));
		HttpConnectionParams.setConnectionTimeout(httpParams, httpConnectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, httpSocketTimeout);
		HttpUriRequest objHttpRequest;
		// Any non-null postParams, even an empty list, makes this a POST; getParams still go into
		// the URL in both cases.
		if (postParams != null) {
			HttpPost objPost = new HttpPost(uriString);
			objPost.setEntity(new UrlEncodedFormEntity(postParams, postCharset));
			objHttpRequest = objPost;
		} else {
			objHttpRequest = new HttpGet(uriString);
		}
		// The registry maps plain http to port 80 and https to port 443 with the default SSL
		// socket factory.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		InputStream in = null;
		ByteArrayOutputStream out = null;
		DefaultHttpClient objHttp = null;
		try {
			// A new client and connection manager are made for every call and shut down in
			// finally, so connections are never reused between calls.
			objHttp = new DefaultHttpClient(new ThreadSafeClientConnManager(httpParams, schemeRegistry), httpParams);
			HttpResponse objResponse = objHttp.execute(objHttpRequest);
			StatusLine statusLine = objResponse.getStatusLine();
			// Every status other than 200 is an error here, e.g. 204 or 404. The message carries
			// the status code and the URI, plus the POST parameters when there are any.
			// FileNotFoundException is an IOException, so callers handle it with the network
			// errors.
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				String msg = String.format("ファイルの取得に失敗しました。HTTPステータス:%d%sURI:%s", statusLine.getStatusCode(), System.getProperty("line.separator"), uriString);
				if (postParams != null) {
					msg = String.format("%s%sPOST:%s", msg, System.getProperty("line.separator"), postParams.toString());
				}
				throw new FileNotFoundException(msg);
			}
			HttpEntity objEntity = objResponse.getEntity();
			in = objEntity.getContent();
			out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int rc = 0;
			// The body is copied in 1024-byte chunks until read returns -1, so the whole response
			// is held in memory at once.
			for (;;) {
				rc = in.read(buf);
				if (rc == -1) {
					break;
				}
				out.write(buf, 0, rc);
			}
			rv = out.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, String.format("%s:%s", e.getClass().getName(), e.getMessage()));
			throw e;
		} finally {
			// Cleanup errors are only logged, so they never replace an exception already on its
			// way out of the try block.
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
				if (objHttp != null)
					objHttp.getConnectionManager().shutdown();
			} catch (Exception e) {
				Log.e(TAG, String.format("%s:%s", e.getClass().getName(), e.getMessage()));
			}
		}
		return rv;
	}

	public static InputStream getHttpInputStream(String uri, List<NameValuePair> getParams, List<NameValuePair> postParams) throws IOException {
		return getHttpInputStream(uri, getParams, postParams, null);
	}

	/**
	 * The stream reads from the buffered bytes, so the network connection is already closed when
	 * it is returned.
	 */
	public static InputStream getHttpInputStream(String uri, List<NameValuePair> getParams, List<NameValuePair> postParams, Properties properties) throws IOException {
		byte[] tmp = getHttpByteArray(uri, getParams, postParams, properties);
		return new ByteArrayInputStream(tmp);
	}

	public static String getHttpString(String uri, List<NameValuePair> getParams, List<NameValuePair> postParams) throws IOException {
		return getHttpString(uri, getParams, postParams, null);
	}

	/**
	 * The text is decoded with the caller's content.charset when given, else UTF-8. This matches
	 * the charset the request itself declared in both cases.
	 */
	public static String getHttpString(String uri, List<NameValuePair> getParams, List<NameValuePair> postParams, Properties properties) throws IOException {
		byte[] tmp = getHttpByteArray(uri, getParams, postParams, properties);
		if ((properties != null) && (properties.getProperty("content.charset") != null)) {
			return new String(tmp, properties.getProperty("content.charset"));
		} else {
			return new String(tmp, HTTP_CONTENT_CHARSET);
		}
	}

	public static Bitmap getHttpBitmap(String url, List<NameValuePair> getParams, List<NameValuePair> postParams) throws IOException {
		return getHttpBitmap(url, getParams, postParams, null);
	}

	public static Bitmap getHttpBitmap(String uri, List<NameValuePair> getParams, List<NameValuePair> postParams, Properties properties) throws IOException {
		byte[] tmp = getHttpByteArray(uri, getParams, postParams, properties);
		// BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image, so
		// callers must check the result.
		return BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
	}
}

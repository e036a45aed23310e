/*
 * Tests HttpGetContent against a JDK HttpServer that is started before each test on a free
 * loopback port and stopped after it. Apart from /icon, the handler answers the request method,
 * the raw query and the body, joined by spaces and URL-decoded. Each assertion therefore shows
 * where the parameters went: into the query for a GET, or into a form body for a POST. The tests
 * also check that the content.charset property changes the decoding, that a PNG comes back as a
 * bitmap, and that a 404 answer raises FileNotFoundException.
 */
package com.torvator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpGetContentTest {
	private HttpServer server;
	private String uri;

	/** A local server: /echo answers the method, the query and the form it got; /icon a PNG; the rest 404. */
	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port; uri is built after start from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The icon is read from a path relative to the working directory, so the tests must
			// run from the project root.
			byte[] body = path.equals("/icon") ? Files.readAllBytes(Paths.get("res/drawable/icon1m.png"))
					: URLDecoder.decode(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
							+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8)
							.getBytes(StandardCharsets.UTF_8);
			// Only /missing answers 404; /echo, /icon and every other path answer 200.
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		uri = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void getWithParametersAndPostWithFieldsReachTheServerAsSentInEachForm() throws Exception {
		List<NameValuePair> params = Arrays.asList(new BasicNameValuePair("kind", "1"), new BasicNameValuePair("name", "ふるーつ & co"));
		// The GET has an empty body, so the echo ends with its separating space; the server
		// decodes the whole line, so the ampersand inside the name value reads back bare.
		assertEquals("GET kind=1&name=ふるーつ & co ", HttpGetContent.getHttpString(uri + "/echo", params, null));
		// The existing query a=b is kept, and the parameters are joined after it with &.
		assertEquals("GET a=b&kind=1&name=ふるーつ & co ", new String(HttpGetContent.getHttpByteArray(uri + "/echo?a=b", params, null), StandardCharsets.UTF_8));
		// Passed as the third argument, the pairs are posted as a form: the raw query is null and
		// is printed as "null".
		assertEquals("POST null kind=1&name=ふるーつ & co", new String(HttpGetContent.getHttpInputStream(uri + "/echo", null, params).readAllBytes(), StandardCharsets.UTF_8));
		Properties latin = HttpGetContent.getPropertis();
		latin.setProperty("content.charset", "ISO-8859-1");
		// With content.charset set to ISO-8859-1, the UTF-8 echo is expected back as those same
		// bytes read as Latin-1.
		assertEquals(new String("GET kind=1 ".getBytes(StandardCharsets.UTF_8), "ISO-8859-1"),
				HttpGetContent.getHttpString(uri + "/echo", params.subList(0, 1), null, latin));
		assertEquals(48, HttpGetContent.getHttpBitmap(uri + "/icon", null, null).getWidth());
	}

	@Test
	public void anAnswerOtherThan200RaisesFileNotFound() {
		assertThrows(FileNotFoundException.class, () -> HttpGetContent.getHttpString(uri + "/missing", null, null));
	}
}

/*
 * Stand-in for the ranking server of Fruits Miracle Free, a game's server that is not rebuilt.
 * It runs on the JDK's own HTTP server, on 127.0.0.1 and the port given (8642, that of the
 * setting rank_url in res/values/strings.xml, by default), and keeps in memory, per board
 * ("kind"), the entries that RankPlat posts as form fields (name, kind, score). A GET with
 * ?kind=N answers that board's entries, best first, one "name score" a line.
 * Start: java stubs/rankserver/RankServer.java [port]
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankServer {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args.length > 0 ? args[0] : "8642");
		Map<String, List<String[]>> boards = new HashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/rank", exchange -> {
			boolean post = "POST".equals(exchange.getRequestMethod());
			String form = post ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
					: exchange.getRequestURI().getRawQuery();
			Map<String, String> fields = new HashMap<>();
			for (String pair : (form == null ? "" : form).split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			StringBuilder answer = new StringBuilder();
			synchronized (boards) {
				List<String[]> board = boards.computeIfAbsent(fields.getOrDefault("kind", ""), k -> new ArrayList<>());
				if (post) {
					board.add(new String[] { fields.getOrDefault("name", ""), fields.getOrDefault("score", "0") });
					board.sort((a, b) -> Long.compare(Long.parseLong(b[1]), Long.parseLong(a[1])));
				} else {
					for (String[] entry : board) {
						answer.append(entry[0]).append(' ').append(entry[1]).append('\n');
					}
				}
			}
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("ranking server stand-in on 127.0.0.1:" + port);
	}
}

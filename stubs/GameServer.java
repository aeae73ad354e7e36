import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * A plain stand-in for the game's server, which can't be had: an HTTP server on this machine that
 * answers each request with what it was sent, the query (request id and mode) on the first line,
 * then the body. Start: java stubs/GameServer.java [port] (0: a free port); it prints its port.
 */
public class GameServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				answer.write((exchange.getRequestURI().getRawQuery() + "\n").getBytes("ISO-8859-1"));
				InputStream body = exchange.getRequestBody();
				int c;
				while ((c = body.read()) != -1) {
					answer.write(c);
				}
				exchange.getResponseHeaders().set("Content-Type", "text/plain");
				exchange.sendResponseHeaders(200, answer.size());
				OutputStream out = exchange.getResponseBody();
				answer.writeTo(out);
				out.close();
			}
		});
		server.start();
		System.out.println(server.getAddress().getPort());
	}
}

/*
 * A stand-in for the track-info lookup server, which can't be had here. It answers
 * GET /lookup?name=NAME from a catalogue file, one track a line as name, artist, album and genre
 * separated by tabs, with the catalogue lines whose name is NAME (or NAME without its extension),
 * ignoring case, in the same form. Started on 127.0.0.1:
 *   java stubs/LookupServer.java PORT CATALOGUE
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class LookupServer {

	public static HttpServer start(int port, Path catalogue) throws IOException {
		List<String> tracks = Files.readAllLines(catalogue, StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/lookup", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String name = query != null && query.startsWith("name=") ? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8) : "";
			String nameWithoutExtension = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
			StringBuilder answer = new StringBuilder();
			for (String track : tracks) {
				String[] fields = track.split("\t", -1);
				if (fields.length == 4 && (fields[0].equalsIgnoreCase(name) || fields[0].equalsIgnoreCase(nameWithoutExtension)))
					answer.append(track).append('\n');
			}
			byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Lookup stand-in serving " + args[1] + " on http://127.0.0.1:" + server.getAddress().getPort());
	}
}

/*
 * Stand-in for the maker's servers, which can't be had here: it serves the
 * voice data archive (GET /tts_data.zip, zipped on request from a folder,
 * stubs/voicedata by default) and refuses every activation request
 * (/activate answers HTTP 403), so no licence is ever issued.
 * Alone: java stubs/MakerServer.java [port] [voice data folder]
 * In tests: MakerServer.start(port, folder), then stop(0) on what it returns.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MakerServer {

	public static HttpServer start(int port, File voiceData) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/tts_data.zip", exchange -> sendVoiceData(exchange, voiceData.toPath()));
		server.createContext("/activate", exchange -> {
			byte[] body = "refused\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(403, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private static void sendVoiceData(HttpExchange exchange, Path folder) throws IOException {
		List<Path> files;
		try (Stream<Path> walk = Files.walk(folder)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		exchange.getResponseHeaders().set("Content-Type", "application/zip");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream body = exchange.getResponseBody();
				ZipOutputStream zip = new ZipOutputStream(body)) {
			for (Path file : files) {
				zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		File voiceData = new File(args.length > 1 ? args[1] : "stubs/voicedata");
		start(port, voiceData);
		System.out.println("Serving on http://localhost:" + port + "/ (Ctrl-C stops)");
	}
}

// Stand-in for the report server, which can't be had here: prints each line it receives, answers 200.
// Start: java stubs/ReportServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;

public class ReportServer {
	public static void main(String[] args) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		s.createContext("/", x -> {
			new BufferedReader(new InputStreamReader(x.getRequestBody(), "UTF-8")).lines().forEach(System.out::println);
			x.sendResponseHeaders(200, -1);
			x.close();
		});
		s.start();
	}
}

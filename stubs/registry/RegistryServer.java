package registry;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the direct-file registry (http://registry.example/direct/registry.php), which can't
 * be had: it keeps the nodes that register (id, address, port, model) and answers each
 * registration with the node's id ("ID n", a new one for id 0), the registered nodes ("LIST", one
 * JSON line each, "END") and "OK". It runs in the test JVM on 127.0.0.1:80, where the JVM's hosts
 * file leads registry.example (made by pom.xml under target/updates).
 */
public class RegistryServer {
	/** The registered nodes by id: their query parameters. */
	public final TreeMap<Integer, Map<String, String>> mNodes = new TreeMap<>();
	private HttpServer mServer;

	public RegistryServer start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		mServer.createContext("/direct/registry.php", this::answer);
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	private static String quote(String str) {
		return "\"" + str.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private synchronized void answer(HttpExchange exchange) throws IOException {
		Map<String, String> node = new HashMap<>();
		for (String strPair : exchange.getRequestURI().getRawQuery().split("&")) {
			int i = strPair.indexOf('=');
			node.put(strPair.substring(0, i), URLDecoder.decode(strPair.substring(i + 1), StandardCharsets.UTF_8));
		}
		int nId = Integer.parseInt(node.get("id"));
		if (!mNodes.containsKey(nId))
			nId = mNodes.isEmpty() ? 1 : mNodes.lastKey() + 1;
		mNodes.put(nId, node);
		StringBuilder reply = new StringBuilder("ID " + nId + "\nLIST\n");
		for (Map<String, String> n : mNodes.values())
			reply.append("{\"ip\":").append(quote(n.get("ip"))).append(",\"port\":").append(Integer.parseInt(n.get("port")))
				.append(",\"model\":").append(quote(n.get("model"))).append("}\n");
		reply.append("END\nOK\n");
		byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

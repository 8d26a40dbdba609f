package updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's update server (https://www.updates.example/data/), which can't be had:
 * check-in answers the latest version code published here and, to a caller without an id, the id
 * it assigns; check-out and crash reports are answered with one line. Every request is kept. It
 * runs in the test JVM on 127.0.0.1:443, whose hosts file leads www.updates.example here and whose
 * trust store holds this server's certificate (both made by pom.xml under target/updates).
 */
public class UpdateServer {
	private static final char[] PASSWORD = "sweethome".toCharArray();

	/** Each request received: its path, then its decoded query parameters. */
	public final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
	/** The latest version code published. */
	public volatile int mnLatestVersionCode;
	/** The last install id assigned. */
	public int mnLastInstallId = 0;
	private HttpsServer mServer;

	public UpdateServer(int nLatestVersionCode) {
		mnLatestVersionCode = nLatestVersionCode;
	}

	public UpdateServer start() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File("target/updates/server.p12"))) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/data/", this::answer);
		mServer.start();
		return this;
	}

	public void stop() {
		mServer.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String strPath = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String strQuery = exchange.getRequestURI().getRawQuery();
		for (String strPair : strQuery == null ? new String[0] : strQuery.split("&")) {
			int i = strPair.indexOf('=');
			query.put(strPair.substring(0, Math.max(i, 0)), URLDecoder.decode(strPair.substring(i + 1), StandardCharsets.UTF_8));
		}
		mRequests.add(strPath + " " + query);
		String strReply;
		int nStatus = 200;
		if (strPath.equals("/data/checkin.php")) {
			strReply = mnLatestVersionCode + "\n";
			if (Integer.parseInt(query.getOrDefault("id", "0")) < 1) {
				synchronized (this) {
					strReply += ++mnLastInstallId + "\n";
				}
			}
		} else if (strPath.equals("/data/checkout.php") || strPath.equals("/data/crash.php")) {
			strReply = "OK\n";
		} else {
			strReply = "not found\n";
			nStatus = 404;
		}
		byte[] reply = strReply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(nStatus, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}
}

/*
 * Robolectric tests of DirectFileService, which serves the phone's media buckets and files over a
 * socket. setUp starts a local registry server, stores three pictures in two buckets, creates the
 * service and waits for its first broadcast to learn the listening port. The tests browse through
 * DirectFile references and transfer a file over a separate socket. They also check that an
 * unknown request and a serialized object are refused, and that closed references and a destroyed
 * service leave no connection open. tearDown destroys the service and stops the registry, so each
 * test starts on its own server.
 */
package elvilin.common.directfile;

import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import elvilin.sweethome.Host;
import registry.RegistryServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DirectFileTest {
	RegistryServer mRegistry;
	File mPicture;
	Intent mUpdate;
	String mstrServer;
	int mnPort;
	ServiceController<DirectFileService> mService;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		Host.atHome();
		mPicture = Host.picture("Camera", "IMG_1.png", 1700000000000L);
		Host.picture("Camera", "IMG_2.png", 1700000000000L);
		Host.picture("Trips", "T_1.png", 1700000000000L);
		mRegistry = new RegistryServer().start();
		mService = Robolectric.buildService(DirectFileService.class).create();
		// The service broadcasts from background work, so await keeps idling the main looper until
		// the first intent arrives.
		Host.await(() -> !shadowOf(Host.app()).getBroadcastIntents().isEmpty());
		mUpdate = shadowOf(Host.app()).getBroadcastIntents().get(0);
		// The first entry of the "ports" extra is the port the server listens on.
		mnPort = mUpdate.getIntArrayExtra("ports")[0];
		mstrServer = "http://127.0.0.1:" + mnPort + "/";
	}

	@After
	public void tearDown() {
		mService.destroy();
		mRegistry.stop();
	}

	@Test
	public void serviceRegistersItsNodeAndBroadcastsTheRemotes() {
		assertEquals("com.elvilin.directfile.UPDATE", mUpdate.getAction());
		assertArrayEquals(new String[] { "127.0.0.1" }, mUpdate.getStringArrayExtra("addresses"));
		assertArrayEquals(new String[] { Build.MANUFACTURER + " " + Build.MODEL }, mUpdate.getStringArrayExtra("models"));
		// The node the service registered carries the SSID of the Wi-Fi it is on.
		assertEquals(Host.HOME_SSID, mRegistry.mNodes.get(1).get("ssid"));
	}

	/**
	 * Names are sorted so the comparisons do not depend on the order the server lists them in.
	 */
	static List<String> names(DirectFile[] files) {
		List<String> names = new ArrayList<>();
		for (DirectFile f : files)
			names.add(f.getName());
		names.sort(null);
		return names;
	}

	@Test
	public void browsesAsACallerWouldWhileAnotherClientTransfers() throws Exception {
		DirectFile root = new DirectFile(mstrServer);
		DirectFile[] buckets = root.list();
		assertEquals(Arrays.asList("Camera", "Trips"), names(buckets));
		// Each level is reopened from its URL, as a caller holding only a URL would.
		DirectFile bucket = new DirectFile(buckets[names(buckets).indexOf("Camera")].getURL().toString());
		DirectFile[] files = bucket.list();
		assertEquals(Arrays.asList("IMG_1.png", "IMG_2.png"), names(files));
		assertEquals(mPicture.length(), files[names(files).indexOf("IMG_1.png")].length());
		DirectFile file = new DirectFile(files[0].getURL().toString());
		DirectFile missing = new DirectFile(mstrServer + "Camera/IMG_9.png");
		// A path that climbs with ".." does not exist for the server, although its parent folder
		// does.
		DirectFile outside = new DirectFile(mstrServer + "Camera/..");
		assertTrue(file.exist());
		assertFalse(missing.exist());
		assertFalse(outside.exist());
		// a transfer on a socket of its own while the DirectFiles above keep their connections
		try (Socket socket = new Socket("127.0.0.1", mnPort)) {
			// Each ObjectInputStream constructor blocks until the peer's stream header arrives, so
			// the output stream is created first to send ours.
			ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
			ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
			DirectFile fd = new DirectFile(mstrServer + "Camera/IMG_1.png");
			// The transfer writes into the local store, and its bytes must equal the picture's.
			assertTrue(DirectFileDownloadCmd.transfer(fd, ois, oos, "Camera", "IMG_1.png", Host.app()));
			File got = new File(DirectFileDownloadCmd.getLocalStore() + "Camera/IMG_1.png");
			assertArrayEquals(Files.readAllBytes(mPicture.toPath()), Files.readAllBytes(got.toPath()));

			// On the same socket after the transfer, the unknown pdu 99 gets an ERROR reply naming
			// an unknown request.
			oos.writeObject("{\"pdu\":99}");
			JSONObject reply = new JSONObject((String) ois.readObject());
			assertEquals(Protocol.Cmd.ERROR, reply.getInt(Protocol.Field.PDU));
			assertTrue(reply.getString(Protocol.Field.ERROR).contains("Unknown request"));
		}
		// closed references leave no connection open at the server
		for (DirectFile fd : new DirectFile[] { root, bucket, file, missing, outside })
			fd.close();
		// Polls every 20 ms for up to 5 s until the kernel lists no server-side connection on the
		// port.
		for (long lEnd = System.currentTimeMillis() + 5000; !serverEnds().isEmpty(); Thread.sleep(20))
			assertTrue("connections left open: " + serverEnds(), System.currentTimeMillis() < lEnd);
	}

	// states of the server's ends of the connections to its port (the listening one aside), as the kernel lists them
	List<String> serverEnds() {
		List<String> states = new ArrayList<>();
		try {
			// In each row, field 1 is the local address as hex "IP:PORT" and field 3 is the state;
			// port 8080 matches ":1F90", and state 0A, the listening socket, is left out.
			for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
				for (String line : Files.readAllLines(Paths.get(table))) {
					String[] fields = line.trim().split("\\s+");
					if (fields[1].endsWith(String.format(":%04X", mnPort)) && !fields[3].equals("0A"))
						states.add(fields[3]);
				}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		return states;
	}

	/**
	 * Set only when a Probe is deserialized; the test and the server share this JVM, so the
	 * server's deserialization would show here too.
	 */
	static boolean sbProbeBuilt;

	static class Probe implements Serializable {
		private void readObject(ObjectInputStream in) throws Exception {
			in.defaultReadObject();
			sbProbeBuilt = true;
		}
	}

	@Test
	public void serverBuildsNoObjectButARequestStringAndStopsWithItsService() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", mnPort)) {
			ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
			ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
			// Sends a serialized object where the server expects a request string.
			oos.writeObject(new Probe());
			oos.flush();
			// Bounds the wait for the server's reaction to 10 seconds.
			socket.setSoTimeout(10000);
			// read returns -1 only when the server closes the connection.
			assertEquals(-1, ois.read()); // the server ends the session
		}
		assertFalse(sbProbeBuilt);

		mService.destroy();
		// Waits for the CLOSED broadcast sent when the service ends.
		Host.await(() -> shadowOf(Host.app()).getBroadcastIntents().stream()
				.anyMatch(intent -> "com.elvilin.directfile.CLOSED".equals(intent.getAction())));
		try {
			// A refused connection shows the port is no longer served.
			new Socket("127.0.0.1", mnPort).close();
			fail("the server still listens");
		} catch (ConnectException expected) {
		}
	}
}

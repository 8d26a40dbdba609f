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

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import elvilin.sweethome.Host;
import registry.RegistryServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DirectFileTest {
	RegistryServer mRegistry;
	File mPicture;
	Intent mUpdate;
	String mstrServer;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		Host.atHome();
		mPicture = Host.picture("Camera", "IMG_1.png", 1700000000000L);
		Host.picture("Camera", "IMG_2.png", 1700000000000L);
		Host.picture("Trips", "T_1.png", 1700000000000L);
		mRegistry = new RegistryServer().start();
		Robolectric.buildService(DirectFileService.class).create();
		Host.await(() -> !shadowOf(Host.app()).getBroadcastIntents().isEmpty());
		mUpdate = shadowOf(Host.app()).getBroadcastIntents().get(0);
		mstrServer = "http://127.0.0.1:" + mUpdate.getIntArrayExtra("ports")[0] + "/";
	}

	@After
	public void tearDown() {
		mRegistry.stop();
	}

	@Test
	public void serviceRegistersItsNodeAndBroadcastsTheRemotes() {
		assertEquals("com.elvilin.directfile.UPDATE", mUpdate.getAction());
		assertArrayEquals(new String[] { "127.0.0.1" }, mUpdate.getStringArrayExtra("addresses"));
		assertArrayEquals(new String[] { Build.MANUFACTURER + " " + Build.MODEL }, mUpdate.getStringArrayExtra("models"));
		assertEquals(Host.HOME_SSID, mRegistry.mNodes.get(1).get("ssid"));
	}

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
		DirectFile bucket = new DirectFile(mstrServer + buckets[names(buckets).indexOf("Camera")].getName());
		DirectFile[] files = bucket.list();
		assertEquals(Arrays.asList("IMG_1.png", "IMG_2.png"), names(files));
		assertEquals(mPicture.length(), files[names(files).indexOf("IMG_1.png")].length());
		assertTrue(new DirectFile(files[0].getURL().toString()).exist());
		assertFalse(new DirectFile(mstrServer + "Camera/IMG_9.png").exist());
		assertFalse(new DirectFile(mstrServer + "Camera/..").exist());
		// a transfer on a socket of its own while the DirectFiles above keep their connections
		try (Socket socket = new Socket("127.0.0.1", mUpdate.getIntArrayExtra("ports")[0])) {
			ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
			ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
			DirectFile fd = new DirectFile(mstrServer + "Camera/IMG_1.png");
			assertTrue(DirectFileDownloadCmd.transfer(fd, ois, oos, "Camera", "IMG_1.png", Host.app()));
			File got = new File(DirectFileDownloadCmd.getLocalStore() + "Camera/IMG_1.png");
			assertArrayEquals(Files.readAllBytes(mPicture.toPath()), Files.readAllBytes(got.toPath()));

			oos.writeObject("{\"pdu\":99}");
			JSONObject reply = new JSONObject((String) ois.readObject());
			assertEquals(Protocol.Cmd.ERROR, reply.getInt(Protocol.Field.PDU));
			assertTrue(reply.getString(Protocol.Field.ERROR).contains("Unknown request"));
		}
	}
}

/*
 * Robolectric tests of automatic uploads and network awareness. leaveAndRunJob opens the main
 * screen, waits for its share check, leaves it, expects one pending job, then starts
 * SweetHomeJobService as the scheduler would and waits until UploadService stops. The tests check
 * that a configured phone at home uploads, that away from home nothing happens, and that a failed
 * run sends wake-on-LAN packets. A further test checks that a Wi-Fi change reaches the main
 * screen's status. setUp resets static state, puts the phone at home and installs PacketCatcher,
 * so any wake packet is recorded.
 */
package elvilin.sweethome.logic;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.DatagramPacket;

import elvilin.sweethome.Host;
import elvilin.sweethome.PacketCatcher;
import elvilin.sweethome.R;
import elvilin.sweethome.Settings;
import elvilin.sweethome.ui.SweetHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutomaticUploadTest {
	@Before
	public void setUp() throws Exception {
		Host.reset();
		Host.atHome();
		PacketCatcher.install();
	}

	private static JobScheduler scheduler() {
		return (JobScheduler) Host.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
	}

	/** Leaves the main screen once its check is done, then runs the scheduled job as the scheduler would. */
	private static SweetHomeJobService leaveAndRunJob() throws Exception {
		ActivityController<SweetHome> main = Robolectric.buildActivity(SweetHome.class).setup();
		// The check has ended once ShareChecker has no instance; waiting keeps it from running
		// alongside the job's upload.
		Host.await(() -> ShareChecker.getInstance() == null); // the screen's check of the share ends first
		main.pause().stop();
		// Leaving the screen must leave exactly one pending job.
		assertEquals(1, scheduler().getAllPendingJobs().size());
		SweetHomeJobService job = Robolectric.buildService(SweetHomeJobService.class).create().get();
		// true means the job goes on in the background; no job parameters are passed.
		assertTrue(job.onStartJob(null));
		Host.await(() -> !UploadService.isRunning());
		return job;
	}

	@Test
	public void scheduledJobUploadsAtHome() throws Exception {
		Settings settings = Host.configure();
		settings.mbRenameFiles = false;
		// Without renaming and with buckets kept, the picture lands under its own name in the
		// share's Camera folder.
		settings.mbKeepBuckets = true;
		Host.picture("Camera", "IMG_0100.png", 1700000000000L);
		SweetHomeJobService job = leaveAndRunJob();
		assertTrue(new File(Host.SHARE_DIR, "Camera/IMG_0100.png").isFile());
		// Only the run at home reports the job finished; the run away from home leaves it
		// unfinished.
		assertTrue(shadowOf(job).getIsJobFinished());
	}

	@Test
	public void scheduledJobDoesNothingAwayFromHome() throws Exception {
		Host.configure();
		Host.picture("Camera", "IMG_0101.png", 1700000000000L);
		// "Cafe" differs from Host.HOME_SSID, so the phone is away from home.
		Host.wifi("Cafe", true);
		SweetHomeJobService job = leaveAndRunJob();
		assertFalse(new File(Host.SHARE_DIR, "Camera/IMG_0101.png").exists());
		assertFalse(shadowOf(job).getIsJobFinished());
	}

	@Test
	public void failedAutomaticRunWakesTheServer() throws Exception {
		Settings settings = Host.configure();
		// The wrong password makes the automatic run fail, which triggers wake-on-LAN for this MAC
		// address.
		settings.mstrPassword = "wrong";
		settings.mstrWOL = "00:1A:2B:3C:4D:5E";
		Host.picture("Camera", "IMG_0102.png", 1700000000000L);
		leaveAndRunJob();
		assertEquals(2, PacketCatcher.SENT.size());
		DatagramPacket p = PacketCatcher.SENT.get(0);
		// A magic packet is 6 bytes of 0xff followed by 16 copies of the 6-byte MAC: 6 + 96 = 102.
		// Byte 5 ends the 0xff run, byte 101 is the last MAC byte 0x5e, and the port is 9.
		assertEquals(102, p.getLength());
		assertEquals((byte) 0xff, p.getData()[5]);
		assertEquals((byte) 0x5e, p.getData()[101]);
		assertEquals(9, p.getPort());
	}

	@Test
	public void wifiChangeReachesTheMainScreen() throws Exception {
		Host.configure();
		SweetHome main = Robolectric.buildActivity(SweetHome.class).setup().get();
		Host.await(() -> ShareChecker.getInstance() == null);
		Host.wifi("Cafe", true);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The broadcast says Wi-Fi is connected, and the SSID was already set to "Cafe", so the
		// screen's check finds a network other than home.
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni));
		// Waits until the status line shows the not-on-home-network text.
		Host.await(() -> ((TextView) main.findViewById(R.id.status)).getText().toString()
			.equals(main.getString(R.string.not_on_home_network)));
	}
}

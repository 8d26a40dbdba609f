/*
 * Runs uploads against a local UpdateServer and checks what the app learns from it and what it
 * sends to it. That covers the version reported for the homepage, the success count, an assigned
 * install id, the check-in and check-out requests, and crash reports. Each test starts its own
 * server and reads the requests it recorded through request(). tearDown stops the server unless
 * the test already stopped it and cleared the field.
 */
package elvilin.sweethome.logic;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import elvilin.sweethome.Host;
import elvilin.sweethome.R;
import elvilin.sweethome.Settings;
import updates.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateServerTest {
	/**
	 * Each test sets this. A test that stops the server itself sets it back to null so tearDown
	 * does not stop it a second time.
	 */
	UpdateServer mServer;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		Host.atHome();
	}

	@After
	public void tearDown() {
		if (mServer != null)
			mServer.stop();
	}

	/**
	 * Adds one camera picture whose time grows by a minute per number, for example 1700000000000 +
	 * 3 * 60000 for picture 3. It then starts a sync and blocks until the upload service is no
	 * longer running, so each call is one finished upload run.
	 */
	static void upload(int nPicture) throws Exception {
		Host.picture("Camera", "IMG_" + nPicture + ".png", 1700000000000L + nPicture * 60000L);
		UploadService.beginSync(Host.app(), false);
		Host.await(() -> !UploadService.isRunning());
	}

	/**
	 * Walks the recorded requests from the newest back, so the latest request with the given
	 * prefix wins. When none matches, the test fails with the whole list in the message.
	 */
	String request(String strPath) {
		for (int i = mServer.mRequests.size() - 1; i >= 0; i--)
			if (mServer.mRequests.get(i).startsWith(strPath))
				return mServer.mRequests.get(i);
		throw new AssertionError(strPath + " not in " + mServer.mRequests);
	}

	@Test
	public void newerVersionRestartsTheCountAndThenExpiresSoon() throws Exception {
		// The number given to the server is the version it reports; the first assertion below
		// expects 61 to land in mnVersionOnHomepage.
		mServer = new UpdateServer(61).start();
		Settings settings = Host.configure();
		// Preset to 4 so that reading 1 after the first upload shows the count was restarted
		// rather than incremented.
		settings.mnUploadSuccessCount = 4;
		upload(1);
		assertEquals(61, settings.mnVersionOnHomepage);
		assertEquals(1, settings.mnUploadSuccessCount);
		upload(2);
		upload(3);
		upload(4);
		// Only the last notification posted after the fourth upload is checked, by its title
		// against the expires-soon string.
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals(Host.app().getString(R.string.alfa_version_expires_soon),
			shown.get(shown.size() - 1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void assignedIdIsAdoptedAndCheckOutCarriesTheLog() throws Exception {
		mServer = new UpdateServer(60).start();
		Settings settings = Host.configure();
		upload(1);
		// The settings adopt the id the server handed out last. The check-in went out with id=0,
		// and the check-out carries the adopted id plus the uploaded file name.
		assertEquals(mServer.mnLastInstallId, settings.mnInstallId);
		assertTrue(request("/data/checkin.php").contains("id=0"));
		String strCheckOut = request("/data/checkout.php");
		assertTrue(strCheckOut, strCheckOut.contains("id=" + settings.mnInstallId) && strCheckOut.contains("IMG_1.png"));

		// with the server gone, uploads go on as before
		mServer.stop();
		// Cleared so tearDown does not stop the server again.
		mServer = null;
		upload(2);
		// Without the server the run still reports result 1, as the successful runs do, and the
		// adopted id of 1 is kept.
		assertEquals(1, settings.mnLatestResultCode);
		assertEquals(1, settings.mnInstallId);
	}

	@Test
	public void uncaughtExceptionIsReportedAndPassedOn() throws Exception {
		mServer = new UpdateServer(60).start();
		List<Throwable> passedOn = new ArrayList<>();
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		// This collector is installed before Settings.instance runs. The assertions expect the
		// thread's exception both to reach the collector exactly once and to show up as a
		// crash.php request.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
		try {
			Settings.instance(Host.app());
			Thread t = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			t.start();
			// join returns only after the thread has died, and so after its uncaught exception was
			// handled, so the count below is final.
			t.join();
			assertEquals(1, passedOn.size());
			String strCrash = request("/data/crash.php");
			assertTrue(strCrash, strCrash.contains("app=elvilin.sweethome") && strCrash.contains("java.lang.IllegalStateException(boom)"));
		} finally {
			// Puts back the process-wide default handler so later tests in the same JVM do not
			// feed this test's list.
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}

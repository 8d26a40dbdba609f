/*
 * Drives whole upload runs from the main screen, with the picture and share directories prepared
 * by Host. runRequestedUpload takes the service start that the upload button queued and runs it,
 * then waits until the service stops. The tests read the outcome from three places: files under
 * Host.SHARE_DIR, the result code stored in Settings (1 after a successful upload, 0 when nothing
 * was new, 3 after a failure), and the screens that were started.
 */
package elvilin.sweethome.logic;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import elvilin.sweethome.Host;
import elvilin.sweethome.R;
import elvilin.sweethome.Settings;
import elvilin.sweethome.Util;
import elvilin.sweethome.ui.SweetHome;
import elvilin.sweethome.ui.SweetHomeLog;
import elvilin.sweethome.ui.UploadActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
	@Before
	public void setUp() throws Exception {
		Host.reset();
		Host.atHome();
	}

	/** Runs the upload the main screen's button asked for, as Android would start the service. */
	static void runRequestedUpload() throws Exception {
		// Robolectric records startService calls instead of running them. The queued intent is
		// therefore built into the service here and given one start command with start id 1.
		Intent service = shadowOf(Host.app()).getNextStartedService();
		Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
		Host.await(() -> !UploadService.isRunning());
	}

	@Test
	public void uploadNowSendsNewPicturesToTheShare() throws Exception {
		// Renaming puts the taken time in front of each name, and keeping buckets keeps the Camera
		// folder on the share; the path asserted below depends on both.
		Settings settings = Host.configure();
		settings.mbRenameFiles = true;
		settings.mbKeepBuckets = true;
		long lTaken = 1700000000000L;
		File first = Host.picture("Camera", "IMG_0001.png", lTaken);
		Host.picture("Camera", "IMG_0002.png", lTaken);

		ActivityController<SweetHome> main = Robolectric.buildActivity(SweetHome.class).setup();
		SweetHome home = main.get();
		// The button is enabled only once the screen has counted the new pictures, so the count
		// text is read after this wait.
		Host.await(() -> home.findViewById(R.id.uploadnow).isEnabled());
		assertEquals("2 new pictures, 0 MB", ((TextView) home.findViewById(R.id.thumbcount)).getText().toString());
		Host.await(() -> home.findViewById(R.id.thumb2).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, home.findViewById(R.id.thumb1).getVisibility());
		// Two pictures fill the first two thumbnails and leave the third invisible.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.thumb3).getVisibility());

		home.findViewById(R.id.uploadnow).performClick();
		runRequestedUpload();

		// The expected share name is the compact time string of lTaken followed by the original
		// name, under Camera/.
		String strName = Util.getTimeStringCompact(lTaken) + "IMG_0001.png";
		assertTrue(new File(Host.SHARE_DIR, "Camera/" + strName).isFile());
		assertEquals(UploadActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// The queue is empty after the one progress screen was taken, although the main screen
		// went through both create and resume.
		assertEquals(null, shadowOf(home).getNextStartedActivity()); // once, though the screen was created and resumed
		assertEquals(1, settings.mnLatestResultCode);

		// A second run finds nothing new.
		home.findViewById(R.id.uploadnow).performClick();
		runRequestedUpload();
		// The same pictures are already on the share, so the second run ends with result 0.
		assertEquals(0, settings.mnLatestResultCode);

		// The progress screen shows the thumbnail of the file in progress.
		UploadService.SyncRunner runner = new UploadService.SyncRunner(home, settings, null);
		UploadActivity progress = Robolectric.buildActivity(UploadActivity.class).setup().get();
		// Cleared before the update below is posted; the thumbnail only becomes visible if that
		// update reaches the progress screen.
		UploadService.mlLastProgressIntentSentTimeMS = 0;
		runner.onProgressUpdate(UploadService.UploadProgress.mkFileProgress(0, 2, 0, 1, first.getAbsolutePath(), 0, 1));
		Host.await(() -> progress.findViewById(R.id.upload_image).getVisibility() == View.VISIBLE);
	}

	@Test
	public void failedUploadShowsTheErrorAndItsLog() throws Exception {
		Settings settings = Host.configure();
		Host.picture("Camera", "IMG_0003.png", 1700000000000L);
		SweetHome home = Robolectric.buildActivity(SweetHome.class).setup().get();
		Host.await(() -> home.findViewById(R.id.uploadnow).isEnabled());
		// The password is changed after the screen is ready, so the check made while it loaded
		// still succeeded and only the upload fails.
		settings.mstrPassword = "wrong";
		home.findViewById(R.id.uploadnow).performClick();
		runRequestedUpload();
		assertEquals(3, settings.mnLatestResultCode);
		assertEquals(View.VISIBLE, home.findViewById(R.id.showerror).getVisibility());
		home.findViewById(R.id.showerror).performClick();
		Intent log = shadowOf(home).getNextStartedActivity();
		// Other screens may have been started before the log screen, so the queue is drained until
		// the log screen's intent turns up.
		while (!log.getComponent().getClassName().equals(SweetHomeLog.class.getName()))
			log = shadowOf(home).getNextStartedActivity();
		SweetHomeLog screen = Robolectric.buildActivity(SweetHomeLog.class, log).setup().get();
		String strUrl = shadowOf((WebView) screen.findViewById(R.id.logview)).getLastLoadedUrl();
		// The log screen writes logfile.htm in the app's private "log" directory and loads it into
		// its WebView by file URL.
		File written = new File(Host.app().getDir("log", 0), "logfile.htm");
		assertTrue(written.isFile());
		assertEquals("file://" + written, strUrl);
	}

	@Test
	public void oldFilesAlreadyOnTheShareAreDeleted() throws Exception {
		Settings settings = Host.configure();
		settings.mbRenameFiles = false;
		settings.mbKeepBuckets = true;
		// One day. The picture's taken time lies far before the test's run time, so it is older
		// than this limit as soon as it has been uploaded.
		settings.mlDeleteAfterMS = 24L * 3600 * 1000;
		File old = Host.picture("Camera", "IMG_0004.png", 1600000000000L);
		UploadService.beginSync(Host.app(), false);
		Host.await(() -> !UploadService.isRunning());
		// The first sync uploads the file and leaves it in place; only a later run, which finds it
		// already on the share, deletes it.
		assertTrue(old.exists()); // uploaded first
		UploadService.beginSync(Host.app(), false);
		Host.await(() -> !UploadService.isRunning());
		assertTrue(new File(Host.SHARE_DIR, "Camera/IMG_0004.png").isFile());
		assertFalse(old.exists());
		// The media store query returns no rows, so the picture's entry is gone along with the
		// file.
		try (Cursor cur = Host.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, cur.getCount());
		}
	}
}

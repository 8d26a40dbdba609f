package elvilin.sweethome.logic;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import elvilin.sweethome.Host;
import elvilin.sweethome.R;
import elvilin.sweethome.Settings;
import elvilin.sweethome.Util;
import elvilin.sweethome.ui.SweetHome;
import elvilin.sweethome.ui.UploadActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	@Before
	public void setUp() throws Exception {
		Host.reset();
		Host.atHome();
	}

	/** Runs the upload the main screen's button asked for, as Android would start the service. */
	static void runRequestedUpload() throws Exception {
		Intent service = shadowOf(Host.app()).getNextStartedService();
		Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
		Host.await(() -> !UploadService.isRunning());
	}

	@Test
	public void uploadNowSendsNewPicturesToTheShare() throws Exception {
		Settings settings = Host.configure();
		settings.mbRenameFiles = true;
		settings.mbKeepBuckets = true;
		long lTaken = 1700000000000L;
		Host.picture("Camera", "IMG_0001.png", lTaken);
		Host.picture("Camera", "IMG_0002.png", lTaken);

		ActivityController<SweetHome> main = Robolectric.buildActivity(SweetHome.class).setup();
		SweetHome home = main.get();
		Host.await(() -> home.findViewById(R.id.uploadnow).isEnabled());
		assertEquals("2 new pictures, 0 MB", ((TextView) home.findViewById(R.id.thumbcount)).getText().toString());

		home.findViewById(R.id.uploadnow).performClick();
		runRequestedUpload();

		String strName = Util.getTimeStringCompact(lTaken) + "IMG_0001.png";
		assertTrue(new File(Host.SHARE_DIR, "Camera/" + strName).isFile());
		assertEquals(UploadActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, settings.mnLatestResultCode);

		// A second run finds nothing new.
		home.findViewById(R.id.uploadnow).performClick();
		runRequestedUpload();
		assertEquals(0, settings.mnLatestResultCode);
	}
}

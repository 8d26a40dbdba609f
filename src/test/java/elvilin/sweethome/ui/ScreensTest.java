/*
 * Opens each of the app's activities through Robolectric's full setup sequence and checks that
 * each one builds a window. This catches crashes during create, start and resume. The three
 * browser activities are started with the extras that other screens normally put into their
 * intents.
 */
package elvilin.sweethome.ui;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import elvilin.common.ui.BucketBrowserActivity;
import elvilin.common.ui.ShareBrowserActivity;
import elvilin.common.ui.ShareBrowserManualIPActivity;
import elvilin.sweethome.Host;
import elvilin.sweethome.ui.settings.SettingsActivity;
import elvilin.sweethome.ui.wizard.WizardActivity;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void everyActivityOfTheManifestOpens() {
		// Without permissions the settings show their permissions tab too.
		Robolectric.buildActivity(SettingsActivity.class).setup();
		Host.grantPermissions();
		Class<?>[] screens = { SweetHome.class, SweetHomeHelp.class, SweetHomeLog.class, SettingsActivity.class,
			WizardActivity.class, UploadActivity.class };
		for (Class<?> c : screens) {
			// setup runs create, start, postCreate, resume and visible. An exception in any of
			// these fails the test before the assertion is reached.
			Activity a = Robolectric.buildActivity((Class<? extends Activity>) c).setup().get();
			assertNotNull(c.getName(), a.getWindow().getDecorView());
		}
		// The share browser reads the share, user, pass and workgroup extras; empty credentials
		// are enough for it to open.
		Intent browse = new Intent().putExtra("share", "127.0.0.1/").putExtra("user", "").putExtra("pass", "").putExtra("workgroup", "");
		Robolectric.buildActivity(ShareBrowserActivity.class, browse).setup();
		Robolectric.buildActivity(ShareBrowserManualIPActivity.class, new Intent().putExtra("ip", "127.0.0.1/")).setup();
		// An empty bucket array opens the collection browser with nothing preselected.
		Robolectric.buildActivity(BucketBrowserActivity.class, new Intent().putExtra("BUCKETS", new String[0])).setup();
	}
}

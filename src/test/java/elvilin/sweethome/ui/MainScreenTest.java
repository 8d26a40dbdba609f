/*
 * Opens the main screen in different configured states and checks which screen or intent it
 * starts. The cases are an unconfigured first start, the buttons and menu, the menu while an
 * upload runs, the teaser after the first success, and the hint for a named share with no local
 * name server. next() reduces each started intent to a string so that single equality checks can
 * compare them.
 */
package elvilin.sweethome.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import elvilin.sweethome.Host;
import elvilin.sweethome.R;
import elvilin.sweethome.Settings;
import elvilin.sweethome.ui.wizard.WizardActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Before
	public void setUp() throws Exception {
		Host.reset();
		Host.grantPermissions();
	}

	private static String next(SweetHome home) {
		Intent i = shadowOf(home).getNextStartedActivity();
		return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction() + " " + i.getDataString();
	}

	@Test
	public void firstStartOpensTheWizard() {
		SweetHome home = Robolectric.buildActivity(SweetHome.class).setup().get();
		// Host.configure is not called here, so the screen starts without a configured share and
		// the wizard is the first screen it opens.
		assertEquals(WizardActivity.class.getName(), next(home));
	}

	@Test
	public void buttonsAndMenuOpenTheirScreensAndIntents() {
		Host.configure();
		SweetHome home = Robolectric.buildActivity(SweetHome.class).setup().get();
		home.findViewById(R.id.help).performClick();
		assertEquals(SweetHomeHelp.class.getName(), next(home));
		home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_log));
		assertEquals(SweetHomeLog.class.getName(), next(home));
		home.onMarket(null);
		assertEquals(Intent.ACTION_VIEW + " market://details?id=elvilin.sweethome", next(home));
		home.onFacebook(null);
		// Only the action is checked for this intent, so its data is left free.
		assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
		home.findViewById(R.id.recommend).performClick();
		// Recommend starts a chooser rather than a single target activity.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());
		// contact support shows only where the pro variant is installed
		assertEquals(View.GONE, home.findViewById(R.id.contact_support).getVisibility());
	}

	@Test
	public void menuOnlyToastsWhileAnUploadRuns() throws Exception {
		Settings settings = Host.configure();
		SweetHome home = Robolectric.buildActivity(SweetHome.class).setup().get();
		// A runner that is set up counts as a running upload.
		java.lang.reflect.Constructor<?> runner = Class.forName("elvilin.sweethome.logic.UploadService$SyncRunner").getDeclaredConstructors()[0];
		runner.setAccessible(true);
		// The instance is not used further; building it alone is expected to make the screen treat
		// an upload as running.
		runner.newInstance(home, settings, null);
		home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_log));
		assertEquals(home.getString(R.string.upload_is_in_progress), ShadowToast.getTextOfLatestToast());
		// The menu item shows a toast and starts no screen.
		assertEquals(null, shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void teaserAfterTheFirstSuccessCountsOn() {
		Settings settings = Host.configure();
		settings.mnUploadSuccessCount = 1;
		SweetHome home = Robolectric.buildActivity(SweetHome.class).setup().get();
		// A success count of 1 is enough for the teaser dialog to appear when the screen opens.
		AlertDialog teaser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(home.getString(R.string.teaser_title), shadowOf(teaser).getTitle().toString());
		teaser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the main looper's pending work so the click's effects have happened before anything
		// is asserted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Intent.ACTION_VIEW + " market://details?id=elvilin.prohome", next(home));
		// Declining the teaser opens the market page of elvilin.prohome and raises the success
		// count from 1 to 2.
		assertEquals(2, settings.mnUploadSuccessCount);
	}

	@Test
	public void aFailedCheckOfANamedShareWithoutALocalNameServerShowsTheHint() throws Exception {
		Host.atHome();
		// A host name instead of an address, pointing at a path the test share does not have, so
		// the check made when the screen opens fails.
		Host.configure().mstrShare = "localhost/missing/";
		// 8.8.8.8, a name server outside the home subnet
		((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo().dns1 = 0x08080808;
		SweetHome home = Robolectric.buildActivity(SweetHome.class).setup().get();
		// The check runs in the background, so the test waits until the latest alert dialog
		// carries the DNS hint text.
		Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
			&& home.getString(R.string.dnsalert_text).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}
}

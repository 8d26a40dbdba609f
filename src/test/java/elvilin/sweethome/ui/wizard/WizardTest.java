/*
 * Robolectric tests that drive WizardActivity the way a user would: a button is found by its
 * visible text on the page the view flipper shows, clicked, and the result is checked by the
 * simple class name of the activity's current state. setUp prepares the shared Host fixture and
 * then builds a fresh activity, which some tests rebuild after changing the installed packages or
 * the launch intent. The tests cover the guided setup, alerts for bad input or lost Wi-Fi, back
 * navigation, and handing settings between the two app variants. Screens that can change after a
 * press returns are awaited rather than asserted at once.
 */
package elvilin.sweethome.ui.wizard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;

import elvilin.sweethome.Host;
import elvilin.sweethome.R;
import elvilin.sweethome.Settings;
import elvilin.sweethome.ui.settings.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
	/**
	 * Replaced in setUp and again in tests that need the activity built under different
	 * conditions.
	 */
	WizardActivity mWizard;

	@Before
	public void setUp() throws Exception {
		// Host is set up before the activity is built, so the build runs against the reset fixture
		// with home Wi-Fi connected.
		Host.reset();
		Host.wifi(Host.HOME_SSID, true);
		mWizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
	}

	/**
	 * For example, "StateSelectShare"; tests compare these strings rather than state objects.
	 */
	String screen() {
		return mWizard.getState().getClass().getSimpleName();
	}

	/** Presses the button of the current screen that shows this text. */
	void press(String strText) {
		// Only the page now shown is searched, so a button with the same text on another flipper
		// page cannot match.
		Button b = find(mWizard.mViewFlipper.getCurrentView(), strText);
		// On failure the message names both the missing text and the screen it was expected on.
		assertTrue(strText + " on " + screen(), b != null);
		b.performClick();
	}

	/**
	 * Depth-first search in child order: the first Button whose text equals strText exactly wins,
	 * and null means none was found.
	 */
	static Button find(View v, String strText) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(strText))
			return (Button) v;
		// The instanceof test in the loop condition ends the loop at once for any view that is not
		// a group.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = find(((ViewGroup) v).getChildAt(i), strText);
			if (b != null)
				return b;
		}
		return null;
	}

	/**
	 * Grants the permissions to the shadow application first, then hands the activity its
	 * permission callback by hand with request code 1.
	 */
	void grant(String... permissions) {
		shadowOf(Host.app()).grantPermissions(permissions);
		mWizard.onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
	}

	void awaitScreen(String strScreen) throws InterruptedException {
		Host.await(() -> screen().equals(strScreen));
	}

	@Test
	public void guidedSetupByIPAddress() throws Exception {
		assertEquals("StateSelectSettingsMode", screen());
		press("Guide me");
		assertEquals("StateStorageRequired", screen());
		press("Grant");
		// Pressing Grant must have issued a real permission request before the grant is simulated.
		assertTrue(shadowOf(mWizard).getLastRequestedPermission().requestedPermissions.length > 0);
		grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertEquals("StateLocationRequired", screen());
		press("Grant");
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		press("Next");
		press("Yes");
		Settings settings = Settings.instance(mWizard);
		assertEquals(Host.HOME_SSID, settings.mstrHomeSSID);
		press("Next");
		press("Stop"); // the network search
		assertEquals("StateNetworkSearchFailed", screen());
		press("Name or IP");
		// The typed screen is fetched from the state so its text field can be filled directly.
		WizardView.WSEnterNameOrIP nameScreen = (WizardView.WSEnterNameOrIP) mWizard.getState().getScreen(mWizard);
		nameScreen.mEditText.setText("127.0.0.1");
		press("OK");
		// The name check may finish after the press returns, so the next screen is waited for.
		awaitScreen("StateInfoLocateShare");
		press("Next");
		WizardView.WSEnterUserNamePassword userScreen = (WizardView.WSEnterUserNamePassword) mWizard.getState().getScreen(mWizard);
		userScreen.mUserName.setText(Host.USER);
		userScreen.mPassword.setText(Host.USER);
		press("OK");
		awaitScreen("StateSelectShare");
		WizardView.WSSelectShare shareScreen = (WizardView.WSSelectShare) mWizard.getState().getScreen(mWizard);
		// The share list must contain at least these three entries; on failure the whole list is
		// printed.
		assertTrue(Arrays.toString(shareScreen.mItems), Arrays.asList(shareScreen.mItems).containsAll(
			Arrays.asList("photos", "Public/Pictures", "Users/sam/Pictures")));
		((Spinner) shareScreen.mSpinner).setSelection(Arrays.asList(shareScreen.mItems).indexOf("photos"));
		press("Select");
		press("Next");
		awaitScreen("StateInfoCompleted");
		assertEquals(Host.SHARE, settings.mstrShare);
		press("Review settings");
		assertEquals(SettingsActivity.class.getName(), shadowOf(mWizard).getNextStartedActivity().getComponent().getClassName());
	}

	/** The message of the latest alert, once one shows. */
	String alert() throws InterruptedException {
		// Polls until some alert exists; callers reset ShadowAlertDialog between checks so an
		// older alert is not read again.
		Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void wrongNameOrIPShowsAlertAndStays() throws Exception {
		// Jumps straight to the name-entry screen, skipping the steps that lead there.
		mWizard.setState(WizardActivity.StateEnterNameOrIP.class, false);
		// OK with the field left empty gives the wizardactivity_2 alert and leaves the screen
		// unchanged.
		press("OK");
		assertEquals(mWizard.getString(R.string.wizardactivity_2), alert());
		assertEquals("StateEnterNameOrIP", screen());
		// Clears the first alert so that the next alert() call waits for a new one.
		ShadowAlertDialog.reset();
		// a host without an SMB server passes the name check and fails at the shares
		((WizardView.WSEnterNameOrIP) mWizard.getState().getScreen(mWizard)).mEditText.setText("127.0.0.2");
		press("OK");
		awaitScreen("StateInfoLocateShare");
		press("Next");
		press("OK");
		assertEquals(mWizard.getString(R.string.wizardactivity_4), alert());
		assertEquals("StateInfoLocateShare", screen());
	}

	@Test
	public void emptyUserNameIsRetriedAsGuest() throws Exception {
		Settings settings = Settings.instance(mWizard);
		// Only a host with no share path, so confirming the credentials starts a share listing.
		settings.mstrShare = "127.0.0.1/";
		mWizard.setState(WizardActivity.StateEnterUserNamePassword.class, false);
		press("OK");
		press("Stop"); // cancels the listing
		assertEquals("StateEnterNameOrIP", screen());
		// Cancelling the listing must also drop the lister.
		assertEquals(null, mWizard.mShareLister);
		mWizard.setState(WizardActivity.StateEnterUserNamePassword.class, false);
		press("OK");
		awaitScreen("StateSelectShare");
		// After the second attempt with an empty name, the user name is stored as "Guest".
		assertEquals("Guest", settings.mstrUserName);
	}

	@Test
	public void shareWithoutWriteAccessShowsAlert() throws Exception {
		Settings settings = Host.configure();
		settings.mstrShare = "127.0.0.1/locked/";
		mWizard.setState(WizardActivity.StateInfoAccessRights.class, false);
		press("Next");
		assertEquals(mWizard.getString(R.string.wizardactivity_6), alert());
		assertEquals("StateInfoAccessRights", screen());
	}

	@Test
	public void lostWifiShowsAlertAndWifiSettings() throws Exception {
		mWizard.setState(WizardActivity.StateInfoLocateShare.class, false);
		Host.wifi(Host.HOME_SSID, false);
		// A DISCONNECTED Wi-Fi NetworkInfo is broadcast as a connectivity change, after Host has
		// been told that home Wi-Fi is down.
		NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni));
		assertEquals(mWizard.getString(R.string.wizardactivity_7), alert());
		assertEquals("StateWifiSystemSettings", screen());
	}

	@Test
	public void backFromProgressScreens() {
		// Each row pairs a starting state with the state expected after one back press.
		String[][] backs = {
			{ "StateProgressWifiConnect", "StateWifiSystemSettings" },
			{ "StateProgressSearchingNetwork", "StateInfoLocateComputer" },
			{ "StateProgressConnectingToComputer", "StateInfoLocateComputer" },
			{ "StateProgressLocatingShare", "StateInfoLocateShare" },
			{ "StateProgressAccessRights", "StateInfoLocateShare" },
			{ "StateInfoLocateShare", "StateSelectSettingsMode" } };
		Settings.instance(mWizard).mstrShare = "127.0.0.1/photos/";
		for (String[] back : backs) {
			mWizard.setState(stateClass(back[0]), false);
			mWizard.onBackPressed();
			// The starting state is the assertion message, so a failure names its row.
			assertEquals(back[0], back[1], screen());
		}
		// Going back through the table cuts the share down to its host part.
		assertEquals("127.0.0.1/", Settings.instance(mWizard).mstrShare);
		// One more back press from the first screen finishes the activity.
		mWizard.onBackPressed();
		assertTrue(mWizard.isFinishing());
	}

	@SuppressWarnings("unchecked")
	static Class<? extends WizardActivity.State> stateClass(String strName) {
		for (Class<?> c : WizardActivity.class.getDeclaredClasses())
			if (c.getSimpleName().equals(strName))
				return (Class<? extends WizardActivity.State>) c;
		throw new AssertionError(strName);
	}

	@Test
	public void copiesSettingsFromTheOtherVariant() throws Exception {
		PackageInfo pro = new PackageInfo();
		pro.packageName = "elvilin.prohome";
		pro.versionCode = 60;
		shadowOf(Host.app().getPackageManager()).installPackage(pro);
		// Rebuilt after the second package is installed, so the new activity sees both variants.
		mWizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
		assertEquals("StateInfoMultipleVariants", screen());
		press(mWizard.getString(R.string.wizardview_grab_settings));
		Intent pick = shadowOf(mWizard).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("elvilin.prohome.settings/*", pick.getType());
		Intent answer = new Intent().putExtra("share", "nas/photos/");
		// The share extra is taken even though the result code is RESULT_CANCELED.
		shadowOf(mWizard).receiveResult(pick, Activity.RESULT_CANCELED, answer);
		assertEquals("nas/photos/", Settings.instance(mWizard).mstrShare);
		assertEquals(SettingsActivity.class.getName(), shadowOf(mWizard).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void handsItsSettingsToTheOtherVariant() {
		Settings settings = Host.configure();
		settings.mbScheduled = true;
		settings.commitPreferences(Host.app());
		// Launched with ACTION_PICK, as the other variant's pick request launches it.
		mWizard = Robolectric.buildActivity(WizardActivity.class, new Intent(Intent.ACTION_PICK)).setup().get();
		assertEquals("StateInfoAllowCopySettings", screen());
		press(mWizard.getString(R.string.wizard_accept_copy_settings_yes));
		Intent result = shadowOf(mWizard).getResultIntent();
		assertEquals(Host.SHARE, result.getStringExtra("share"));
		// The handed-over result carries auto as true, while this variant's own schedule is
		// switched off.
		assertTrue(result.getBooleanExtra("auto", false));
		assertFalse(Settings.instance(mWizard).mbScheduled);
		assertTrue(mWizard.isFinishing());
	}
}

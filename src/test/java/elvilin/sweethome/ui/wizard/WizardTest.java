package elvilin.sweethome.ui.wizard;

import android.Manifest;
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

import java.util.Arrays;

import elvilin.sweethome.Host;
import elvilin.sweethome.Settings;
import elvilin.sweethome.ui.settings.SettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WizardTest {
	WizardActivity mWizard;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		Host.wifi(Host.HOME_SSID, true);
		mWizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
	}

	String screen() {
		return mWizard.getState().getClass().getSimpleName();
	}

	/** Presses the button of the current screen that shows this text. */
	void press(String strText) {
		Button b = find(mWizard.mViewFlipper.getCurrentView(), strText);
		assertTrue(strText + " on " + screen(), b != null);
		b.performClick();
	}

	static Button find(View v, String strText) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(strText))
			return (Button) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = find(((ViewGroup) v).getChildAt(i), strText);
			if (b != null)
				return b;
		}
		return null;
	}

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
		WizardView.WSEnterNameOrIP nameScreen = (WizardView.WSEnterNameOrIP) mWizard.getState().getScreen(mWizard);
		nameScreen.mEditText.setText("127.0.0.1");
		press("OK");
		awaitScreen("StateInfoLocateShare");
		press("Next");
		WizardView.WSEnterUserNamePassword userScreen = (WizardView.WSEnterUserNamePassword) mWizard.getState().getScreen(mWizard);
		userScreen.mUserName.setText(Host.USER);
		userScreen.mPassword.setText(Host.USER);
		press("OK");
		awaitScreen("StateSelectShare");
		WizardView.WSSelectShare shareScreen = (WizardView.WSSelectShare) mWizard.getState().getScreen(mWizard);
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
}

/*
 * Runs the wizard's computer search and the share browser's root listing against a real workgroup,
 * then checks how both fail once the servers are stopped. The order is fixed by name: both
 * foundComputer_ tests sort before stoppedServers_, so the servers are killed only after the
 * searches that need them have run. Each test gets a fresh wizard from setUp and navigates by
 * pressing buttons by their text.
 */
package elvilin.sweethome.ui.wizard;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import elvilin.common.ui.ShareBrowserActivity;
import elvilin.sweethome.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The workgroup searches, run by pom.xml's execution "lan" in the LAN of scripts/lan-start.sh:
 * computer HOMEPC is the master browser of WORKGROUP. The last test stops its servers.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanSearchTest {
	/**
	 * A fresh wizard from setUp for each test, including the last one, which uses it for the
	 * failed search.
	 */
	WizardActivity mWizard;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		Host.atHome();
		mWizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
	}

	/**
	 * The state's simple class name, such as "StateSelectComputer", which the tests compare as
	 * strings.
	 */
	String screen() {
		return mWizard.getState().getClass().getSimpleName();
	}

	/**
	 * Finds the button with this text in the wizard's current page and clicks it.
	 */
	void press(String strText) {
		WizardTest.find(mWizard.mViewFlipper.getCurrentView(), strText).performClick();
	}

	/**
	 * An empty share makes the browser list the workgroup's computers instead of one host's
	 * folders.
	 */
	ShareBrowserActivity browseRoot() {
		Intent start = new Intent().putExtra("share", "").putExtra("user", Host.USER)
			.putExtra("pass", Host.USER).putExtra("workgroup", "");
		return Robolectric.buildActivity(ShareBrowserActivity.class, start).setup().get();
	}

	@Test
	public void foundComputer_wizardSearchSelectsAndConnects() throws Exception {
		// Jumps straight to the locate-computer info page, skipping the wizard's earlier pages.
		mWizard.setState(WizardActivity.StateInfoLocateComputer.class, false);
		press("Next");
		// The search runs in the background; its progress state is left once it either finds
		// computers or fails.
		Host.await(() -> !screen().equals("StateProgressSearchingNetwork"));
		assertEquals("StateSelectComputer", screen());
		WizardView.WSSelectComputer computers = (WizardView.WSSelectComputer) mWizard.getState().getScreen(mWizard);
		assertEquals(Arrays.asList("HOMEPC"), Arrays.asList(computers.mItems));
		press("Select");
		Host.await(() -> screen().equals("StateInfoLocateShare"));
		press("Next");
		WizardView.WSEnterUserNamePassword user = (WizardView.WSEnterUserNamePassword) mWizard.getState().getScreen(mWizard);
		user.mUserName.setText(Host.USER);
		user.mPassword.setText(Host.USER);
		press("OK");
		Host.await(() -> screen().equals("StateSelectShare"));
		WizardView.WSSelectShare shares = (WizardView.WSSelectShare) mWizard.getState().getScreen(mWizard);
		// Logging in with the test user lists the single share "photos".
		assertEquals(Arrays.asList("photos"), Arrays.asList(shares.mItems));
	}

	@Test
	public void foundComputer_shareBrowserListsItAndItsShares() throws Exception {
		ShareBrowserActivity browser = browseRoot();
		ListView list = browser.getListView();
		Host.await(() -> Host.items(list).equals(Arrays.asList("HOMEPC/")));
		Host.click(list, "HOMEPC/");
		Host.await(() -> Host.items(list).contains("photos/"));
	}

	@Test
	public void stoppedServers_searchFailsAndBrowserSuggestsManualIP() throws Exception {
		// pkill exits with 0 only when it matched and signalled at least one process, so this also
		// checks that the servers were still running.
		assertEquals(0, new ProcessBuilder("pkill", "-f", "target/lan/smb.conf").start().waitFor());
		mWizard.setState(WizardActivity.StateInfoLocateComputer.class, false);
		press("Next");
		Host.await(() -> !screen().equals("StateProgressSearchingNetwork"));
		assertEquals("StateNetworkSearchFailed", screen());
		ShareBrowserActivity browser = browseRoot();
		// With nothing found, the browser's list contains the nothing-to-display hint that offers
		// the manual IP.
		Host.await(() -> Host.items(browser.getListView()).contains(browser.getString(elvilin.sweethome.R.string.browser_activity_nothing_to_display2)));
	}
}

/*
 * Drives the settings screen and each of its tabs against the test host, covering the permissions,
 * phone, wifi, upload and organize tabs, tab navigation, and the collection and share browsers.
 * open() loads the shared Settings instance and builds SettingsActivity. tab() must follow it
 * because it takes that controller's activity as the tab's parent. Some values are asserted right
 * after a click or a result; those entered in a tab's views are asserted after mTab.pause().
 */
package elvilin.sweethome.ui.settings;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramPacket;
import java.util.Arrays;
import java.util.Calendar;

import elvilin.common.ui.BucketBrowserActivity;
import elvilin.common.ui.ShareBrowserActivity;
import elvilin.common.ui.ShareBrowserManualIPActivity;
import elvilin.sweethome.Host;
import elvilin.sweethome.PacketCatcher;
import elvilin.sweethome.R;
import elvilin.sweethome.Settings;
import elvilin.sweethome.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The settings screen from the last open(); tab() reads its activity as the parent.
	 */
	ActivityController<SettingsActivity> mController;
	/**
	 * The tab from the last tab() call, kept so tests can pause and resume it.
	 */
	ActivityController<? extends SettingsTabActivity> mTab;
	/**
	 * The Settings instance that open() loaded; tests set and read fields on it directly.
	 */
	Settings mSettings;

	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	/**
	 * Loads Settings before the screen is built, so mSettings is the same instance that the
	 * screen's tabs are expected to read and write.
	 */
	SettingsActivity open() {
		mSettings = Settings.instance(Host.app());
		mController = Robolectric.buildActivity(SettingsActivity.class).setup();
		return mController.get();
	}

	/**
	 * Robolectric can't launch a TabActivity's embedded activities on SDK 35, so the tab is built
	 * on its own with the settings screen as its parent, as the TabHost would embed it.
	 */
	<T extends SettingsTabActivity> T tab(Class<T> c) {
		// The parent is set both on Robolectric's shadow and, by reflection, on the Activity's
		// mParent field before create. That way the tab sees the settings screen as its parent
		// from onCreate on.
		ActivityController<T> tab = Robolectric.buildActivity(c);
		shadowOf(tab.get()).setParent(mController.get());
		ReflectionHelpers.setField(tab.get(), "mParent", mController.get());
		tab.create();
		// Runs the remaining lifecycle steps by hand after create, ending with the tab visible.
		mTab = tab.start().postCreate(null).resume().visible();
		return tab.get();
	}

	static String text(Activity a, int nId) {
		return ((TextView) a.findViewById(nId)).getText().toString();
	}

	/**
	 * Reads from the application's shadow, so it sees activities started through the application
	 * context.
	 */
	static Intent started() {
		return shadowOf(Host.app()).getNextStartedActivity();
	}

	@Test
	public void permissionsTabRequestsAMissingPermission() {
		SettingsActivity settings = open();
		PermissionsSettingsTabActivity tab = tab(PermissionsSettingsTabActivity.class);
		// No permissions were granted in this test, so the status reads as missing and the storage
		// box starts unchecked.
		assertEquals(tab.getString(R.string.permissionssettingstabactivity_permissions_missing), text(tab, R.id.t_permission_status));
		CheckBox storage = tab.findViewById(R.id.storage_granted);
		assertFalse(storage.isChecked());
		storage.performClick();
		// The request is recorded on the settings screen, not on the tab, because the tab hands it
		// to its parent.
		assertTrue(Arrays.asList(shadowOf(settings).getLastRequestedPermission().requestedPermissions)
			.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
	}

	@Test
	public void phoneTabSavesCollectionsDateNotificationsAndSchedule() throws Exception {
		Host.atHome();
		Host.configure();
		Host.picture("Camera", "IMG_1.png", System.currentTimeMillis());
		SettingsActivity settings = open();
		PhoneSettingsTabActivity tab = tab(PhoneSettingsTabActivity.class);
		// The status expected for one picture, with "1" and "0" filled into the format; the text
		// is only awaited because the count is made in the background.
		String strCount = String.format(tab.getString(R.string.phonesettingstabactivity_info_format), "1", "0");
		Host.await(() -> text(tab, R.id.t_phone_status).equals(strCount));

		// Preset to a non-zero value so the 0 after choosing collections shows that the choice
		// clears it.
		mSettings.mlLatestDate = 1000;
		tab.findViewById(R.id.collections_button).performClick();
		Intent browse = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(BucketBrowserActivity.class.getName(), browse.getComponent().getClassName());
		// The browser's result is fed to the tab directly, as if it had returned with Camera
		// checked.
		tab.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("BUCKETS", new String[] { "Camera" }));
		assertEquals(Arrays.asList("Camera"), Arrays.asList(mSettings.getBuckets()));
		assertEquals(0, mSettings.mlLatestDate);

		// a day after today snaps back to today
		tab.findViewById(R.id.b_settings_setlast).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar today = Calendar.getInstance();
		DatePicker dp = picker.getDatePicker();
		// Month 0, day 1 of next year lies after today.
		picker.onDateChanged(dp, today.get(Calendar.YEAR) + 1, 0, 1);
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		Host.await(() -> mSettings.mlLatestDate > 0);
		// The stored value is today's local midnight: the hour, minute, second and millisecond of
		// today are zeroed for the comparison.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		assertEquals(today.getTimeInMillis(), mSettings.mlLatestDate);
		tab.findViewById(R.id.b_settings_forgetlast).performClick();
		assertEquals(0, mSettings.mlLatestDate);

		((CheckBox) tab.findViewById(R.id.silent)).setChecked(false);
		((Spinner) tab.findViewById(R.id.mode_spinner)).setSelection(1);
		// Pausing saves the tab. With mode 1 one job is pending, and after switching back to mode
		// 0 and pausing again none is.
		mTab.pause();
		assertTrue(mSettings.mbSilent);
		assertTrue(mSettings.mbScheduled);
		JobScheduler jobs = (JobScheduler) Host.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		assertEquals(1, jobs.getAllPendingJobs().size());
		mTab.resume();
		((Spinner) tab.findViewById(R.id.mode_spinner)).setSelection(0);
		mTab.pause();
		assertEquals(0, jobs.getAllPendingJobs().size());
	}

	@Test
	public void collectionsBrowserListsAndReturnsCheckedOnes() throws Exception {
		Host.grantPermissions();
		Host.picture("Camera", "IMG_1.png", 1700000000000L);
		Host.picture("Camera", "IMG_2.png", 1700000000000L);
		Host.picture("Screenshots", "S_1.png", 1700000000000L);
		BucketBrowserActivity browser = Robolectric.buildActivity(BucketBrowserActivity.class,
			new Intent().putExtra("BUCKETS", new String[] { "Screenshots" })).setup().get();
		// Two collections come from three pictures. Camera, with two files, sits at position 0 and
		// is unchecked, while Screenshots was passed in and is checked.
		Host.await(() -> browser.getListView().getCount() == 2);
		assertEquals("Camera (2files, 0MB)", browser.getListView().getItemAtPosition(0));
		assertFalse(browser.getListView().isItemChecked(0));
		assertTrue(browser.getListView().isItemChecked(1));
		browser.getListView().setItemChecked(0, true);
		// Back returns the checked collections, in list order, as the BUCKETS result.
		browser.onBackPressed();
		assertEquals(Arrays.asList("Camera", "Screenshots"),
			Arrays.asList(shadowOf(browser).getResultIntent().getStringArrayExtra("BUCKETS")));
	}

	@Test
	public void wifiTabAddsRemovesAndKeepsOnlyTheCurrentNetwork() {
		Host.atHome();
		Host.configure();
		// Makes the current network "Cafe" while the home list still holds HOME_SSID.
		Host.wifi("Cafe", true);
		open();
		WifiSettingsTabActivity tab = tab(WifiSettingsTabActivity.class);
		assertEquals("Cafe", text(tab, R.id.t_wifi_current));
		assertEquals(Host.HOME_SSID, text(tab, R.id.t_wifi_home));
		tab.findViewById(R.id.b_wifi_select_current).performClick();
		// The home list is kept as names joined by "|"; selecting the current network appends it,
		// and the button then reads as remove.
		assertEquals("HomeNet|Cafe", text(tab, R.id.t_wifi_home));
		assertEquals(tab.getString(R.string.tab_wifi_settings_remove_current), text(tab, R.id.b_wifi_select_current));
		tab.findViewById(R.id.b_wifi_select_current).performClick();
		assertEquals(Host.HOME_SSID, text(tab, R.id.t_wifi_home));
		tab.findViewById(R.id.b_wifi_select_current).performClick();
		// Added again, then reduced to the current network alone, which pause saves as "Cafe".
		tab.findViewById(R.id.b_wifi_only_this).performClick();
		mTab.pause();
		assertEquals("Cafe", mSettings.mstrHomeSSID);
		mSettings.mstrHomeSSID = "MyCafe|Cafe"; // another name that ends as the current one's
		tab.findViewById(R.id.b_wifi_select_current).performClick();
		// Only the exact name "Cafe" is removed from "MyCafe|Cafe", so "MyCafe", whose end matches
		// it, stays.
		assertEquals("MyCafe", mSettings.mstrHomeSSID);
		tab.onWifiSettings(null);
		assertEquals("android.settings.WIFI_SETTINGS", started().getAction());
	}

	@Test
	public void uploadTabChecksBrowsesSavesAndWakes() throws Exception {
		Host.atHome();
		Host.configure();
		// PacketCatcher is installed before the tab opens, so the magic packet sent below is
		// recorded in PacketCatcher.SENT.
		PacketCatcher.install();
		SettingsActivity settings = open();
		UploadSettingsTabActivity tab = tab(UploadSettingsTabActivity.class);
		// The connection check runs when the tab opens, so it is awaited before anything is typed.
		Host.await(() -> text(tab, R.id.t_upload_status).equals(tab.getString(R.string.uploadsettingstabactivity_connected)));

		((EditText) tab.findViewById(R.id.password)).setText("wrong");
		tab.findViewById(R.id.verify).performClick();
		Host.await(() -> !text(tab, R.id.t_upload_status).equals(tab.getString(R.string.uploadsettingstabactivity_checking_status)));
		assertFalse(text(tab, R.id.t_upload_status).equals(tab.getString(R.string.uploadsettingstabactivity_connected)));
		// Verify stores the typed password before the check, so it is kept even though the check
		// fails.
		assertEquals("wrong", mSettings.mstrPassword);

		((EditText) tab.findViewById(R.id.password)).setText(Host.USER);
		// A share chosen through the browser clears this date, as picking collections does in the
		// phone tab.
		mSettings.mlLatestDate = 1000;
		tab.findViewById(R.id.browse).performClick();
		Intent browse = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(ShareBrowserActivity.class.getName(), browse.getComponent().getClassName());
		// The browser starts with the password just typed, not the saved "wrong" one.
		assertEquals(Host.USER, browse.getStringExtra("pass"));
		tab.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("share", "127.0.0.1/Public/"));
		assertEquals("127.0.0.1/Public/", mSettings.mstrShare);
		assertEquals(0, mSettings.mlLatestDate);

		EditText wol = tab.findViewById(R.id.advanced_wol);
		wol.setText("no mac");
		tab.findViewById(R.id.b_advanced_wol_try).performClick();
		// Text that is not a MAC address is rejected with this dialog.
		assertEquals("Bad MAC address. Use six hex pairs, such as 00:1A:2B:3C:4D:5E.", message());
		wol.setText("00:11:22:33:44:55");
		tab.findViewById(R.id.b_advanced_wol_try).performClick();
		assertEquals(tab.getString(R.string.uploadsettingstabactivity_magic_packet_sent), message());
		DatagramPacket p = PacketCatcher.SENT.get(0);
		// A wake-on-LAN packet is 6 bytes of 0xFF followed by the MAC repeated 16 times: 6 + 16 *
		// 6 = 102 bytes. Its last byte, index 101, is the MAC's last pair, 0x55.
		assertEquals(102, p.getLength());
		assertEquals((byte) 0x55, p.getData()[101]);
		mTab.pause();
		assertEquals("00:11:22:33:44:55", mSettings.mstrWOL);
	}

	/**
	 * The message of the latest alert dialog; the caller must have shown one, since a null dialog
	 * is not handled.
	 */
	static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void organizeTabSavesFormatRenameAndDeletePeriod() {
		Host.atHome();
		Host.configure().mlLatestDate = 1000;
		open();
		OrganizeSettingsTabActivity tab = tab(OrganizeSettingsTabActivity.class);
		Spinner format = tab.findViewById(R.id.organize);
		// Entry 2 shows the current time formatted as yyyy/MM, and the saved value is the pattern
		// "yyyy/MM" itself.
		assertEquals(Util.getMonthString(System.currentTimeMillis(), "yyyy/MM"), format.getItemAtPosition(2));
		format.setSelection(2);
		((CheckBox) tab.findViewById(R.id.rename)).setChecked(true);
		((Spinner) tab.findViewById(R.id.deletespinner)).setSelection(5);
		mTab.pause();
		assertEquals("yyyy/MM", mSettings.mstrOrganizeFormat);
		// Changing the organization clears the date that was preset to 1000.
		assertEquals(0, mSettings.mlLatestDate);
		assertTrue(mSettings.mbRenameFiles);
		// Delete entry 5 is saved as seven days: 7 * 24 * 3600 * 1000 = 604800000 ms.
		assertEquals(7 * 24 * 3600 * 1000L, mSettings.mlDeleteAfterMS);
	}

	@Test
	public void nextPreviousAndDone() {
		Host.atHome();
		SettingsActivity settings = open();
		PhoneSettingsTabActivity phone = tab(PhoneSettingsTabActivity.class);
		// Robolectric's TabHost keeps the tabs to itself: the indicators that Android adds to the
		// TabWidget are added here
		TabWidget widget = settings.getTabHost().getTabWidget();
		// Four indicator views, one per tab that the navigation can reach.
		for (int i = 0; i < 4; i++)
			widget.addView(new View(settings));
		// Next moves from the phone tab to "wifi", and previous moves back to "phone".
		phone.onNextTab(null);
		assertEquals("wifi", settings.getTabHost().getCurrentTabTag());
		phone.onPrevTab(null);
		assertEquals("phone", settings.getTabHost().getCurrentTabTag());
		phone.onDone(null);
		// on Android the tab's finish closes its TabActivity
		assertTrue(phone.isFinishing());
		// Done finishes the tab itself with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(phone).getResultCode());
	}

	@Test
	public void shareBrowserGoesDownUpSelectsAndTakesAManualIP() throws Exception {
		Host.atHome();
		// Creates a folder named 2026 in the share directory, so that photos/ holds that single
		// entry.
		new File(Host.SHARE_DIR, "2026").mkdirs();
		Intent start = new Intent().putExtra("share", "127.0.0.1/").putExtra("user", Host.USER)
			.putExtra("pass", Host.USER).putExtra("workgroup", "");
		ShareBrowserActivity browser = Robolectric.buildActivity(ShareBrowserActivity.class, start).setup().get();
		ListView list = browser.getListView();
		Host.await(() -> Host.items(list).contains("photos/"));
		Host.click(list, "photos/");
		Host.await(() -> Host.items(list).equals(Arrays.asList("2026/")));
		assertTrue(browser.findViewById(R.id.browser_activity_select_button).isEnabled());
		Host.click(list, "2026/");
		// Opening 2026/ sets the location line to the full path from the host.
		Host.await(() -> text(browser, R.id.browser_activity_location).equals("127.0.0.1/photos/2026/"));
		browser.onParent(null);
		// Going to the parent lists photos/ again, with its one entry.
		Host.await(() -> Host.items(list).equals(Arrays.asList("2026/")));

		// Both typed forms, with and without the leading backslashes, must lead back to the host's
		// listing.
		for (String strTyped : new String[] { "\\\\127.0.0.1", "127.0.0.1" }) { // the first as Windows writes it
			browser.onManualIP(null);
			Intent manual = shadowOf(browser).getNextStartedActivityForResult().intent;
			assertEquals(ShareBrowserManualIPActivity.class.getName(), manual.getComponent().getClassName());
			ShareBrowserManualIPActivity ip = Robolectric.buildActivity(ShareBrowserManualIPActivity.class,
				new Intent().putExtra("ip", "")).setup().get();
			EditText edit = ip.findViewById(R.id.browser_manual_ip);
			// The manual IP screen fills in "127.0.0." by itself, even though its intent carries
			// an empty ip extra.
			assertEquals("127.0.0.", edit.getText().toString());
			edit.setText(strTyped);
			ip.onOk(null);
			// The manual screen's result is delivered to the browser by hand, matched to the
			// request it started.
			shadowOf(browser).receiveResult(manual, Activity.RESULT_OK, shadowOf(ip).getResultIntent());
			Host.await(() -> Host.items(list).contains("photos/") && list.isEnabled());
		}
		browser.onSelect(null);
		assertEquals("127.0.0.1/", shadowOf(browser).getResultIntent().getStringExtra("share"));
	}
}

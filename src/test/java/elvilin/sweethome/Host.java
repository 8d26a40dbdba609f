package elvilin.sweethome;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.os.Environment;
import android.os.Looper;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import elvilin.sweethome.logic.ShareChecker;
import elvilin.sweethome.logic.UploadService;
import elvilin.sweethome.ui.SweetHome;
import elvilin.sweethome.ui.SweetHomeActivity;
import elvilin.sweethome.ui.settings.SettingsActivity;
import elvilin.sweethome.ui.wizard.WizardActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part under Robolectric: permissions granted and the Wi-Fi connected to the home
 * network.
 */
public class Host {
	public static final String HOME_SSID = "HomeNet";
	/** The local Samba server's writable share (scripts/smb-start.sh) and its folder. */
	public static final String SHARE = "127.0.0.1/photos/";
	public static final String USER = "sweethome";
	public static final File SHARE_DIR = new File("target/samba/photos");

	/** Clears the app's static state, which outlives Robolectric's per-test application. */
	public static void reset() throws Exception {
		setStatic(Settings.class, "mInstance", null);
		setStatic(UploadService.class, "mSyncRunner", null);
		setStatic(UploadService.class, "mNotifications", null);
		setStatic(ShareChecker.class, "mInstance", null);
		setStatic(SweetHome.class, "mbFirstStart", true);
		setStatic(SweetHome.class, "mbTeased", false);
		setStatic(SweetHome.class, "mbWasHomeLastTimeChecked", false);
		setStatic(SweetHomeActivity.class, "nVisibleCount", 0);
		setStatic(SettingsActivity.class, "mnInstanceCount", 0);
		setStatic(WizardActivity.class, "mnInstanceCount", 0);
		for (File f : SHARE_DIR.listFiles())
			deleteTree(f);
		MediaStoreStandIn.install();
	}

	private static void setStatic(Class<?> c, String strName, Object value) throws Exception {
		Field f = c.getDeclaredField(strName);
		f.setAccessible(true);
		f.set(null, value);
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			deleteTree(children[i]);
		f.delete();
	}

	/** Settings of a configured phone: the local share, its user and the home Wi-Fi. */
	public static Settings configure() {
		Settings s = Settings.instance(app());
		s.mstrShare = SHARE;
		s.mstrUserName = USER;
		s.mstrPassword = USER;
		s.mstrHomeSSID = HOME_SSID;
		s.commitPreferences(app());
		return s;
	}

	/** A real picture file in a camera folder, known to the media store. */
	public static File picture(String strBucket, String strName, long lModifiedMS) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + strBucket);
		dir.mkdirs();
		File f = new File(dir, strName);
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
		f.setLastModified(lModifiedMS);
		MediaStoreStandIn.add(f, strBucket);
		return f;
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > lEnd)
				throw new AssertionError("timed out" + busyTasks());
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Where the background tasks that still run are, so that a timeout says what it waited for. */
	private static String busyTasks() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			String strStack = Arrays.toString(Arrays.copyOf(e.getValue(), Math.min(e.getValue().length, 20)));
			if (e.getKey().getName().startsWith("AsyncTask") && !strStack.contains("getTask"))
				sb.append("; ").append(e.getKey().getName()).append(" at ").append(strStack);
		}
		return sb.toString();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void grantPermissions() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	public static void wifi(String strSSID, boolean bConnected) {
		WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
		WifiInfo info = wm.getConnectionInfo();
		shadowOf(info).setSSID(strSSID);
		shadowOf(wm).setConnectionInfo(info);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = ShadowNetworkInfo.newInstance(bConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, bConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
		shadowOf(cm).setActiveNetworkInfo(ni);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, network byte order
		dhcp.netmask = 0x00ffffff;
		dhcp.dns1 = 0x0100007f;
		shadowOf(wm).setDhcpInfo(dhcp);
	}

	/** The rows a list shows. */
	public static List<String> items(ListView list) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++)
			items.add(list.getItemAtPosition(i).toString());
		return items;
	}

	/** Taps the row of a list that shows this text. */
	public static void click(ListView list, String strItem) {
		int n = items(list).indexOf(strItem);
		list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
	}

	/** Permissions granted and the phone at home. */
	public static void atHome() {
		grantPermissions();
		wifi(HOME_SSID, true);
	}
}

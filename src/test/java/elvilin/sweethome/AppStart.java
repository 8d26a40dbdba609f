/*
 * Resolves the launcher activity through the package manager, starts it and makes it visible, then
 * lets the main looper run for five seconds. After that it prints the visible buttons and texts,
 * names the next activity started if there is one, and renders the decor view into a PNG bitmap.
 */
package elvilin.sweethome;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (scripts/start.sh): launches the launcher activity on a phone
 * at home, prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Host.atHome();
		MediaStoreStandIn.install();
		Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		// The class is loaded by name, so the run follows whichever activity the manifest declares
		// as launcher.
		Class<? extends Activity> c = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(c, launch).setup().visible().get();
		long lEnd = System.currentTimeMillis() + 5000;
		// The condition depends on time alone, so this idles the main looper for five seconds
		// while background work goes on.
		Host.await(() -> System.currentTimeMillis() > lEnd);
		System.out.println("Screen: " + activity.getClass().getName());
		print(activity.getWindow().getDecorView());
		Intent next = shadowOf(activity).getNextStartedActivity();
		System.out.println("Opened next: " + (next == null ? "nothing" : next.getComponent().getClassName()));
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Prints a view tree depth first, skipping any invisible view together with its children.
	 * Button is tested before TextView because a Button is a TextView, so buttons print in
	 * brackets with "(disabled)" when needed. Other TextViews print only when their text is not
	 * empty.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof Button)
			System.out.println("  [" + ((Button) v).getText() + "]" + (v.isEnabled() ? "" : " (disabled)"));
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		// The instanceof check in the condition means leaf views never reach the cast.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			print(((ViewGroup) v).getChildAt(i));
	}
}

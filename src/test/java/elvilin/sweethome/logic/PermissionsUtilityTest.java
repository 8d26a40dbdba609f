/*
 * Checks that the combined permission check needs both storage and location. Robolectric's
 * application shadow grants the permissions one step at a time, and each partial check is asserted
 * in between.
 */
package elvilin.sweethome.logic;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import elvilin.sweethome.Host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionsUtilityTest {
	@Test
	public void allPermissionsNeedStorageAndLocation() {
		// Nothing has been granted yet, so the combined check starts out false.
		assertFalse(PermissionsUtility.hasAllRequiredPermissions(Host.app()));
		shadowOf(Host.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(PermissionsUtility.hasStorageAccess(Host.app()));
		assertFalse(PermissionsUtility.hasLocationAccess(Host.app()));
		// With storage alone the storage check passes but the combined check still fails. It turns
		// true only once fine location is granted below.
		assertFalse(PermissionsUtility.hasAllRequiredPermissions(Host.app()));
		shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		assertTrue(PermissionsUtility.hasAllRequiredPermissions(Host.app()));
	}
}

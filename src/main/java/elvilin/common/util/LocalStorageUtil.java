/*
 * Reports whether Android's external storage is currently mounted with read and write access.
 */
package elvilin.common.util;

import android.os.Environment;

public class LocalStorageUtil
{
	public static boolean isStorageMounted()
	{
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}
}

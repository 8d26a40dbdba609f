package elvilin.common.directfile;

import android.util.Log;

import java.util.HashMap;

import elvilin.common.Tag;
import elvilin.common.data.IFileCmd;

/**
 * Cache mapping bucket names to their local folder paths.
 */
public final class DirectFileServerCache {
	/**
	 * Fills the cache with the folder path of each bucket.
	 */
	protected static class LocalListCmd implements IFileCmd {
		Cache mCache;

		public LocalListCmd( Cache cache ) {
			mCache = cache;
			mCache.clear(); //re-initiate the operation starting with an empty cache <> paths to buckets
		}

		public boolean doFileCommand( String strBucket, long lDateMS, String strName, long lBytes ) {
			boolean bResult = true;
			if ( !mCache.containsKey( strBucket ) ) {
				int nPos = strName.lastIndexOf( "/" );
				if ( nPos >= 0 ) {
					String strPath = strName.substring( 0, nPos );
					mCache.put( strBucket, strPath );
					Log.i( Tag.TAG, "Added cache item for bucket " + strBucket + ": '" + strPath + "'" );
				} else {
					Log.i( Tag.TAG, "Note: Missing path for " + strBucket + "/" + strName );
				}
			}
			return bResult;
		}
	}

	/**
	 * Data set for the cache.
	 */
	protected static class Cache extends HashMap<String, String> {
	}

}

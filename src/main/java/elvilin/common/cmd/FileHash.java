package elvilin.common.cmd;

import java.util.HashMap;

/**
 * Provide a simple hashing approach to determine file presence
 * Note: Use only on buckets up to some thousand cases for limited hash collisions.
 */

public class FileHash {

    /**
     * Combines name hash and size, e.g. hashCode 1 and size 5 give 256 + 5 = 261. Different files
     * can produce the same key.
     */
    private static long hash(String pstrFileName, long plSize)
    {
        return (pstrFileName.hashCode() << 8) + plSize;
    }

    private HashMap<Long,Boolean> mMap = new HashMap<Long,Boolean>();

    public void insert(String pstrFileName, long plSize)
    {
        mMap.put(hash(pstrFileName, plSize), true);
    }

    public boolean isPresent(String pstrFileName, long plSize)
    {
       return mMap.containsKey(hash(pstrFileName, plSize));
    }

};

/*
 * Gathers per-bucket file counts, byte totals and newest modification times, keyed by bucket name
 * in this sorted map, plus a grand total in mTotal. Each doFileCommand call updates one bucket and
 * the total, and it always returns true. Optionally, the full URLs of the first files seen across
 * all buckets are captured in one array.
 */
package elvilin.common.cmd;

import java.util.TreeMap;

import elvilin.common.data.IFileCmd;

/**
 * Collect statistics of a directory content per bucket
 */

public class BucketStatsFileCmd
        extends TreeMap<String,BucketStatsFileCmd.BucketInfo>
        implements IFileCmd
{
    /**
     * Sized by the constructor; it stays null when piMaxCaptureNames is zero or less, which
     * disables capturing.
     */
    public String[] mvecCaptureNames = null;

    public static class BucketInfo
    {
        public long   mlCount = 0;
        public long   mlSize = 0;
        public long   mlMostRecentMS = 0;
        /**
         * Only mTotal's copy is ever assigned, and it points to the shared array above; per-bucket
         * entries keep null.
         */
        public String[] mvecCaptureNames = null;
    }

    public BucketInfo mTotal = new BucketInfo();

    public BucketStatsFileCmd(int piMaxCaptureNames)
    {
        if (piMaxCaptureNames > 0)
            mvecCaptureNames = new String[piMaxCaptureNames];
    }

    @Override
    public boolean doFileCommand(String pstrBucket, long plModifiedMS, String pstrFullURL,long plFileSize)
    {
        BucketInfo bi;
        if (containsKey(pstrBucket))
            bi = get(pstrBucket);
        else
        {
            bi = new BucketInfo();
            put(pstrBucket, bi);
        }
        bi.mlCount++;
        bi.mlSize += plFileSize;

        // Starts at 0, so a bucket whose files all have times of zero or less reports 0.
        if (plModifiedMS > bi.mlMostRecentMS)
            bi.mlMostRecentMS = plModifiedMS;

        if (mvecCaptureNames != null)
        {
            if (mTotal.mlCount < mvecCaptureNames.length)
            {
                // mTotal.mlCount is read before its increment below, so it indexes the current
                // file. With capacity 3, the fourth and later URLs are not stored.
                mvecCaptureNames[(int)mTotal.mlCount] = pstrFullURL;
                mTotal.mvecCaptureNames = mvecCaptureNames;
            }
        }

        mTotal.mlCount++;
        mTotal.mlSize += plFileSize;

        if (plModifiedMS > mTotal.mlMostRecentMS)
            mTotal.mlMostRecentMS = plModifiedMS;

        return true;
    }

}

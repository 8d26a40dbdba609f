/*
 * Records every visited file's name and size in a shared FileHash, so a later command can test
 * presence without touching storage.
 */
package elvilin.common.cmd;

import android.util.Log;

import elvilin.common.CommonURLUtil;
import elvilin.common.Tag;
import elvilin.common.data.IFileCmd;

/**
 * Wrapper to generate a simple hash value set very fast
 */

public class HashGeneratorFileCmd
        implements IFileCmd
{
    private final String TAG = Tag.TAG;

    private FileHash mFileSet;

    public HashGeneratorFileCmd(FileHash pFileSet)
    {
        mFileSet = pFileSet;
    }

    public boolean doFileCommand(String pstrBucket, long plModifiedMS, String pstrURL, long plFileSize)
    {
        String strFileName = CommonURLUtil.getFileName(pstrURL);

        // A hit means an equal name-and-size hash already exists. It is only logged, and inserting
        // it again changes nothing.
        if (mFileSet.isPresent(strFileName, plFileSize))
            Log.i(TAG, "HashGeneratorFileCommand:doFileCommand: hash value collision for file " + pstrURL + " (ignored)");

        mFileSet.insert(strFileName, plFileSize);

        return true;
    }


}

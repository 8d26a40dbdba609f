/*
 * Reuses the upload path layout, but deletes the local source file instead of copying it when the
 * SMB target already exists with the same length. It replaces the whole template run, so no
 * directories are created, no free-space check or transfer happens, and the result is always true.
 */
package elvilin.common.cmd;

import android.content.SyncResult;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import jcifs.smb.SmbFile;

import elvilin.sweethome.logic.SmbUtility;

/**
 * Delete a local file only if it already exists at the target with identical size.
 */

public class SmbDeleteFileCmd
        extends SmbUploadFileCmd {

    public SmbDeleteFileCmd(SyncResult pSyncResult, String pstrRemoteUrl, SmbUtility.AuthInfo pAuth) {
        super(pSyncResult, pstrRemoteUrl, pAuth);

    }

    @Override
    protected boolean doFileCommandExt(Paths ppaths, long plModifiedMS, long plFileSize)
            throws IOException, Exception {

        if (sourceFileExist(ppaths))
        {
            if (targetFileExistIdentical(ppaths, plFileSize))
            {
                deleteSourceFile(ppaths);

                // Counts the freed size as processed. The inherited upload postProcessFileSuccess
                // also adds it to mlSizeTransfered and to the upload statistics.
                mlSizeProcessed += plFileSize;
                postProcessFileSuccess(ppaths, plFileSize, plModifiedMS);
            }
        }

        return true;
    }

    protected boolean targetFileExistIdentical(Paths ppaths, long plFileSize) throws Exception {
        boolean bResult = false;

        SmbFile fileTarget = SmbUtility.newSmbFile(ppaths.mstrTargetFilePath, mAuth);
        // Only existence and byte length are compared, not content or timestamps.
        if (fileTarget.exists() && (fileTarget.length() == plFileSize))
            bResult = true;

        return bResult;
    }

    protected void deleteSourceFile(Paths ppaths) throws Exception
    {
        Log.i(TAG, "Deleting file " + ppaths.mstrSourceFilePath );
        // File.delete reports failure only through its return value, which is not consulted; the
        // caller's counters advance either way.
        new File(ppaths.mstrSourceFilePath).delete();
    }

}

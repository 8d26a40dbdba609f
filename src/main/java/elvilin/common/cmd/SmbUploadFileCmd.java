/*
 * Implements the transfer template for copying from the device to SMB. Sources are local files,
 * and targets are SMB URLs below mstrRemoteUrl, optionally in a folder per bucket. Target names
 * get colons, backslashes, asterisks and ampersands replaced with dashes and spaces with
 * underscores. Each file is written to a .tmp file on the share, given create and modify times,
 * then renamed. Free space comes from the share, and existence alone decides whether a file is
 * skipped.
 */
package elvilin.common.cmd;

import android.content.SyncResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

import elvilin.common.CommonURLUtil;
import elvilin.sweethome.logic.SmbUtility;

/**
 * Upload a local file to the cloudbox
 */
public class SmbUploadFileCmd
        extends TransferTemplateFileCmd {

    private static final int BUFFER_SIZE = 128 * 1024;

    /**
     * When true, each bucket gets its own subfolder. mstrRemoteUrl is concatenated with no
     * separator, so it needs a trailing slash.
     */
    public boolean mbAddBucketFolder = true;

    private byte[] mCopyBuffer = null;


    public SmbUploadFileCmd(SyncResult pSyncResult, String pstrRemoteUrl, SmbUtility.AuthInfo pAuth) {
        super(pSyncResult, pstrRemoteUrl, pAuth);
    }

    @Override
    protected Paths initializePaths(String pstrBucket, String pstrSourceFilePath)
    {
        Paths ppaths = new Paths();

        ppaths.mstrSourceFilePath = pstrSourceFilePath;

        ppaths.mstrSourceName = CommonURLUtil.getFileName(pstrSourceFilePath);

        ppaths.mstrTargetDir = mstrRemoteUrl + (mbAddBucketFolder ? (pstrBucket + "/") : "");
        String strTargetFileName = replaceIllegalDOSChars(ppaths.mstrSourceName);
        if (!strTargetFileName.equals(ppaths.mstrSourceName))
            System.out.println("Replaced illegal filename: " + ppaths.mstrSourceName + "-> " + strTargetFileName);
        ppaths.mstrTargetFilePath = ppaths.mstrTargetDir + strTargetFileName;

        ppaths.mstrTargetTempPath = ppaths.mstrTargetDir + strTargetFileName + ".tmp";

        return ppaths;
    }

    protected String replaceIllegalDOSChars(String pstrFileName)
    {
        // For example, "a b:c.jpg" becomes "a_b-c.jpg".
        return pstrFileName
                .replace(":", "-")
                .replace("\\", "-")
                .replace("*", "-")
                .replace(" ", "_")
                .replace("&", "-")
                ;

    }


    @Override
    protected long getTargetBytesRemaining(Paths ppaths) throws java.lang.Exception {

        SmbFile fileTargetDir = SmbUtility.newSmbFile(ppaths.mstrTargetDir, mAuth);

        // The base class calls this after createTargetDirs and only once per instance, then keeps
        // decreasing its cached value.
        return fileTargetDir.getDiskFreeSpace();
    }

    @Override
    protected boolean sourceFileExist(Paths ppaths) throws Exception {
        boolean bExists = false;

        File fileSource = new File(ppaths.mstrSourceFilePath);
        // Directories and unreadable entries count as absent, so the base class skips them without
        // error.
        if (fileSource.canRead() && fileSource.isFile())
            bExists = true;

        return bExists;
    }


    @Override
    protected void createTargetDirs(Paths ppaths) throws Exception {

        SmbFile fileDir = SmbUtility.newSmbFile(ppaths.mstrTargetDir, mAuth);

        // mkdirs also creates missing parent folders such as the bucket folder under the remote
        // root.
        if (!fileDir.exists())
            fileDir.mkdirs();
    }

    @Override
    protected boolean targetFileExist(Paths ppaths, long plFileSize, long plModifiedMS) throws Exception
    {
        SmbFile fileTarget = SmbUtility.newSmbFile(ppaths.mstrTargetFilePath, mAuth);

        // Only existence is checked, so a target of a different size still counts as done and is
        // never overwritten.
        boolean bExists = fileTarget.exists();

        return bExists;
    }


    @Override
    protected void transferToTempInTargetDir(Paths ppaths, long plFileSize) throws Exception {
        InputStream   tSource = new FileInputStream(ppaths.mstrSourceFilePath);
        SmbFile smbFileTemp = SmbUtility.newSmbFile(ppaths.mstrTargetTempPath, mAuth);
        OutputStream tTarget = new SmbFileOutputStream(smbFileTemp);

        // The 128 KiB buffer is allocated on the first upload and reused for later files.
        if (mCopyBuffer == null)
            mCopyBuffer = new byte[BUFFER_SIZE];

        // Streams close even if the copy throws; the exception then skips the rename and leaves
        // the .tmp file on the share.
        try
        {
            FileUtilities.copy(tSource, tTarget, mFileProgress, mCopyBuffer,ppaths.mstrSourceFilePath, plFileSize);
        }
        finally
        {
            tSource.close();
            tTarget.close();
        }
    }


    @Override
    protected void setTimestampAndRenameTemp(Paths ppaths, long plModifiedMS) throws Exception {

        SmbFile fileTemp = SmbUtility.newSmbFile(ppaths.mstrTargetTempPath, mAuth);

        // The value is multiplied by 1000 here, so 5 becomes 5000 for both time setters.
        long lModifiedDate = plModifiedMS * 1000;

        try
        {
            // Only SmbAuthException is swallowed; other failures while setting times propagate and
            // fail the file.
            fileTemp.setCreateTime(lModifiedDate);
            fileTemp.setLastModified(lModifiedDate);
        }
        catch (SmbAuthException ex)
        {
            // Rights for date modification may be missing on the target
        }


        SmbFile fileTarget = SmbUtility.newSmbFile(ppaths.mstrTargetFilePath, mAuth);

        // The final name appears only after the data and times are written, so targetFileExist
        // does not see an unfinished upload.
        fileTemp.renameTo(fileTarget);
    }


    @Override
    protected void postProcessFileSuccess(Paths ppaths, long plFileSize, long plModifiedMS) {
        // Fully replaces the base method, adding to the transferred size and to the upload
        // statistics when present.
        mlSizeTransfered += plFileSize;

        if (mStatistics != null)
            mStatistics.addUploadFile(plFileSize);
    }


}

/*
 * Implements the transfer template for copying from SMB to the device. Sources are SMB URLs read
 * through jcifs, and targets are files under a per-bucket folder below external storage. A file is
 * skipped when the FileHash built beforehand holds its name and size, or when the local file
 * exists. Otherwise it is copied to a .tmp file, timestamped and renamed into place. Free space is
 * measured on the media folder, and one copy buffer is reused across files.
 */
package elvilin.common.cmd;

import android.content.SyncResult;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import elvilin.common.CommonURLUtil;
import elvilin.sweethome.logic.SmbUtility;

/**
 * Download a file from the cloudbox to the local storage
 */
public class SmbDownloadFileCmd
        extends TransferTemplateFileCmd {

    private static final int BUFFER_SIZE = 64 * 1024;

    private String mstrMediaFolder = null;
    /**
     * Supplied by the caller, usually filled beforehand; it is read here and never written.
     */
    private FileHash mFileSet = null;

    private byte[] mCopyBuffer = null;

    public SmbDownloadFileCmd(SyncResult pSyncResult, String pstrRemoteUrl, SmbUtility.AuthInfo pAuth, FileHash pFileSet, String pstrBucketPrefix) {
        super(pSyncResult, pstrRemoteUrl, pAuth);

        mFileSet = pFileSet;

        {
            mstrMediaFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (!mstrMediaFolder.endsWith("/"))
                mstrMediaFolder += "/";

            // Flattens the bucket prefix into one folder name by replacing slashes, pipes and
            // at-signs with dashes; for example, "srv/share" gives ".../Cloudless/srv-share/". A
            // null prefix throws here.
            mstrMediaFolder += "Cloudless/" + pstrBucketPrefix.replaceAll("\\/", "-").replaceAll("\\|", "-").replaceAll("@","-") + "/" ;
        }

        Log.i(TAG, "FileDownloadCommand: Ext storage on " + mstrMediaFolder);
    }

    @Override
    protected Paths initializePaths(String pstrBucket, String pstrSourceFilePath)
    {
        Paths ppaths = new Paths();

        ppaths.mstrSourceFilePath = pstrSourceFilePath;

        ppaths.mstrSourceName = CommonURLUtil.getFileName(pstrSourceFilePath);

        // The bucket is appended with no separator, so it needs its own trailing slash to act as a
        // folder: "photos/" plus "a.jpg" gives ".../photos/a.jpg".
        ppaths.mstrTargetDir = mstrMediaFolder + pstrBucket;

        ppaths.mstrTargetFilePath = ppaths.mstrTargetDir + ppaths.mstrSourceName;

        // Writing under the .tmp name keeps an unfinished download from being mistaken for a
        // finished file by targetFileExist.
        ppaths.mstrTargetTempPath = ppaths.mstrTargetFilePath + ".tmp";

        return ppaths;
    }

    @Override
    protected boolean sourceFileExist(Paths ppaths) throws Exception {
        boolean bExists = false;

        SmbFile fileSource = SmbUtility.newSmbFile(ppaths.mstrSourceFilePath, mAuth);
        if (fileSource.exists() && fileSource.canRead() && fileSource.isFile())
            bExists = true;

        return bExists;
    }

    @Override
    protected void createTargetDirs(Paths ppaths) throws Exception {

        String strDir = ppaths.mstrTargetDir;

        // The trailing slash is dropped before building the File object for the directory check.
        if (ppaths.mstrTargetDir.endsWith("/"))
            strDir = ppaths.mstrTargetDir.substring(0, ppaths.mstrTargetDir.length() - 1);

        File fileDir = new File(strDir);

        if (!fileDir.isDirectory())
        {
            Log.i(TAG, "Creating target directory: " + strDir);
            // A false from mkdirs becomes an exception, which doFileCommand counts, logs and
            // records as a failure.
            if (!fileDir.mkdirs())
                throw new Exception("Failed to create target directory: " + strDir);
        }
    }

    @Override
    protected long getTargetBytesRemaining(Paths ppaths) throws java.lang.Exception {
        StatFs stats = new StatFs(mstrMediaFolder);
        // The block count is cast to long before multiplying, so large volumes do not overflow
        // int.
        return ((long)stats.getAvailableBlocks()) * (stats.getBlockSize());
    }

    @Override
    protected boolean targetFileExist(Paths ppaths, long plFileSize, long plModifiedMS) throws Exception
    {
        boolean bExists = false;

        // The hash covers only name and size, not the bucket, so a same-named file of equal size
        // anywhere counts as present.
        if (mFileSet.isPresent(ppaths.mstrSourceName, plFileSize))
            return true;

        File fileTarget = new File(ppaths.mstrTargetFilePath);
        // Locally, only existence is checked; a file of a different size still counts as already
        // downloaded.
        if (fileTarget.exists())
            bExists = true;

        return bExists;
    }


    @Override
    protected void transferToTempInTargetDir(Paths ppaths, long plFileSize) throws Exception {
        SmbFile fileSource = SmbUtility.newSmbFile(ppaths.mstrSourceFilePath, mAuth);

        InputStream tSource = new SmbFileInputStream(fileSource);
        OutputStream tTarget = new FileOutputStream(ppaths.mstrTargetTempPath);

        // Allocated lazily on the first transfer, then reused for every later file of this
        // command.
        if (mCopyBuffer == null)
            mCopyBuffer = new byte[BUFFER_SIZE];

        try
        {
            // Progress goes to the listener set on the base class, and the 64 KiB buffer sets the
            // chunk size.
            FileUtilities.copy(tSource, tTarget, mFileProgress, mCopyBuffer,ppaths.mstrSourceFilePath, plFileSize);
        }
        finally
        {
            // Both streams are closed even if the copy throws; the exception then skips the rename
            // and leaves the .tmp file.
            tSource.close();
            tTarget.close();
        }
    }


    @Override
    protected void setTimestampAndRenameTemp(Paths ppaths, long plModifiedMS) throws Exception {
        File fileTarget = new File(ppaths.mstrTargetTempPath);
        // The incoming value is multiplied by 1000 here, so a value of 5 becomes 5000 for
        // setLastModified.
        long lModifiedDate = plModifiedMS * 1000;
        try
        {
            // setLastModified signals failure by returning false, so the catch only covers thrown
            // errors.
            fileTarget.setLastModified(lModifiedDate);
        }
        catch (Exception ex)
        {
            // Ignore if not possible to set the file date
        }

        // The rename's boolean result is not checked.
        fileTarget.renameTo(new File(ppaths.mstrTargetFilePath));
    }

    @Override
    protected void postProcessFileSuccess(Paths ppaths, long plFileSize, long plModifiedMS) {
        // Fully replaces the base method, adding to the transferred size and to the download
        // statistics when present.
        mlSizeTransfered += plFileSize;

        if (mStatistics != null)
            mStatistics.addDownloadFile(plFileSize);
    }


}

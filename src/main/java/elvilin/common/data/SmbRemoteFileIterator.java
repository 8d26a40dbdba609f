package elvilin.common.data;

import android.content.Context;
import android.util.Log;

import java.net.URLConnection;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileFilter;

import elvilin.common.CommonErrUtil;
import elvilin.common.Tag;
import elvilin.sweethome.logic.SmbUtility;

/** File iterator for remote files in a folder accessible via SMB; every subfolder of the remote folder is a bucket. */
public class SmbRemoteFileIterator implements IFileIterator
{
  /**
   * Set only while applyCommand runs and read by the media filter, so one instance must not run
   * applyCommand concurrently.
   */
  private int mnTypeMask = 0;
  private String mstrRemoteUrl;
  private SmbUtility.AuthInfo mAuth;
  
  public SmbRemoteFileIterator(String strRemoteUrl, SmbUtility.AuthInfo a)
  {
    mstrRemoteUrl = strRemoteUrl;
    mAuth = a;
  }
  
  /** Iterates thru a remote folder accessible via SMB. Every subfolder of the remote URL is processed as a bucket and
   * the command is executed over every media file of the selected types found in the buckets.
   * 
   * @param cxt Context
   * @param nTypesMask Constant flags (ORed) defining the modes in which will be collected (image, audio, video...)
   * @param cmd Command executed over every media file found
   * @param lDateMin Minimum timestamp; not used for filtering by this iterator
   * @return True if the iteration is complete
   */
  public boolean applyCommand(Context cxt, int nTypesMask, IFileCmd cmd, long lDateMin)
  {
    mnTypeMask = nTypesMask;
    boolean bResult = true;
    
    SmbFile fileRemoteRoot;

    try
    {
      fileRemoteRoot = SmbUtility.newSmbFile(mstrRemoteUrl, mAuth);
      
      // Only subdirectories become buckets; files directly under the remote root are never
      // processed.
      SmbFile[] arrBuckets = fileRemoteRoot.listFiles(new SmbFileFilter()
      {
        public boolean accept(SmbFile file) throws SmbException
        {
          if (file.isDirectory())
          {
            return true;
          }
          else
          {
            return false;
          }
        }
      });
      
      Log.i(TAG, "Applying remote command on " + arrBuckets.length + " buckets...");
      
      // A false bucket stops the loop: the remaining buckets do not run, and the result becomes
      // false.
      for (int i = 0; i < arrBuckets.length; i++)
      {
        if (!applyCommandBucket(cxt, cmd, lDateMin, arrBuckets[i]))
        {
          Log.i(TAG, "applyCommand iteration stopped by command");
          bResult = false;
          break;
        }
      }
    }
    catch (Exception e)
    {
      // Any failure while listing the root yields false; the URL is passed through stripErr before
      // logging.
      bResult = false;
      Log.w(TAG, "Failed to list buckets from " + CommonErrUtil.stripErr(mstrRemoteUrl), e);
    }
    
    // After the reset, includeMimeType returns false for every type until the next applyCommand
    // call.
    mnTypeMask = 0; // reset the type mask used by the media filter
    return bResult;
  }

  /**
   * True when strMime matches any type selected in mnTypeMask.
   */
  public boolean includeMimeType(String strMime)
  {
    if ((mnTypeMask & IMAGE) != 0)
    {
      if (strMime.startsWith("image/"))
      {
        return true;
      }
    }
    
    if ((mnTypeMask & VIDEO) != 0)
    {
      if (strMime.startsWith("video/"))
      {
        return true;
      }
    }

    if ((mnTypeMask & AUDIO) != 0)
    {
      if (strMime.startsWith("audio/"))
      {
        return true;
      }
    }
    
    return false;
  }

  private boolean applyCommandBucket(Context cxt, IFileCmd cmd, long lDateMin, SmbFile file)
  {
    SmbFileFilter smbMediaFileFilter = new SmbFileFilter()
    {
      public boolean accept(SmbFile file)
      {
        try
        {
          if (!file.isFile())
          {
            return false;
          }
  
          // Lowercased so that upper-case extensions still map to a MIME type.
          String strName = file.getName().toLowerCase();
          String strMime = URLConnection.guessContentTypeFromName(strName);
          
          if (strMime == null)
          {
            return false;
          }
          
          return includeMimeType(strMime);
        }
        catch (Exception e)
        {
          // An exception rejects only this file; the listing continues.
          Log.w(TAG, "Media filter: exception", e);
        }
        
        return false;
      }
    };
    
    try
    {
      SmbFile[] arrFiles = file.listFiles(smbMediaFileFilter);
      Log.i(TAG, "  Bucket " + file.getName() + ": " + arrFiles.length + " media files...");
      
      for (int i = 0; i < arrFiles.length; i++)
      {
        // lastModified milliseconds become seconds, e.g. 1,500,999 ms gives 1,500. lDateMin is not
        // applied here.
        if (!cmd.doFileCommand(file.getName(), arrFiles[i].lastModified() / 1000L, arrFiles[i].getPath(), arrFiles[i].length()))
        {
          // The first false ends this bucket only.
          return false;
        }
      }
    }
    catch (Exception e)
    {
      Log.w(TAG, "SmbRemoteProvider: applyCommandBucket: exception", e);
      return false;
    }
    
    return true;
  }
  
  private static final String TAG = Tag.TAG;
}

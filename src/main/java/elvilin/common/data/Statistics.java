/*
 * Keeps upload and download counters for files and bytes, plus the last error text, and converts
 * them to and from a '#'-separated string. mkString writes bytes up, files up, bytes down, files
 * down and then the error. parseString reads the fields back in that same order.
 */
package elvilin.common.data;

import android.util.Log;

import elvilin.common.CommonErrUtil;
import elvilin.common.Tag;

public class Statistics
{
  public int mnFilesDownloaded; // receive statistics
  public int mnFilesUploaded; // send statistics
  public long mlBytesDownloaded;
  public long mlBytesUploaded;
  public String mstrLastError = "";

  public Statistics()
  {
    
  }
    
  public void addUploadFile(long lBytesUploaded)
  {
    mnFilesUploaded++;
    mlBytesUploaded += lBytesUploaded;
  }
  
  public void addUploadFiles(int nFiles, long lBytes)
  {
    mnFilesUploaded += nFiles;
    mlBytesUploaded += lBytes;
  }
  
  public void addDownloadFile(long lBytesUploaded)
  {
    mnFilesDownloaded++;
    mlBytesDownloaded += lBytesUploaded;
  }
  
  public void addDownloadFiles(int nFiles, long lBytes)
  {
    mnFilesDownloaded += nFiles;
    mlBytesDownloaded += lBytes;
  }

  /**
   * Fields are filled in order until the first missing or bad field, which leaves the remaining
   * fields at zero or empty. For example, "10#2#0#0#" splits into four parts because split drops
   * the trailing empty string, so the four counters are set, arrParts[4] throws, and mstrLastError
   * stays "".
   */
  public static Statistics parseString(String strSrc)
  {
    Statistics xProgress = new Statistics();

    try
    {
      String[] arrParts = strSrc.split("#");
    
      xProgress.mlBytesUploaded = Long.parseLong(arrParts[0]);
      xProgress.mnFilesUploaded = Integer.parseInt(arrParts[1]);
      xProgress.mlBytesDownloaded = Long.parseLong(arrParts[2]);
      xProgress.mnFilesDownloaded = Integer.parseInt(arrParts[3]);

      xProgress.mstrLastError = arrParts[4];
    }
    catch (Exception e)
    {
      Log.i(TAG, "Failed to parse statistics, returning partial result", e);
    }
    
    return xProgress;
  }
  
  public void setLastError(Exception e)
  {
    // A null message produces text ending in ": null".
    mstrLastError = e.getClass().getName() + ": " + e.getMessage();
  }
  
  public void setLastError(String strError)
  {
    mstrLastError = strError;
  }

  /** Serializes this object as a '#'-separated string, readable by parseString */
  public String mkString()
  {
    // Any '#' in the error becomes a space, so the error cannot add fields and parseString still
    // finds it at index 4.
    String strError = CommonErrUtil.stripErr(mstrLastError).replaceAll("#", " ");

    String strResult = mlBytesUploaded + "#" + mnFilesUploaded + "#" + mlBytesDownloaded + "#" + mnFilesDownloaded + "#" + strError;
    return strResult;
  }
  
  private static final String TAG = Tag.TAG;
}

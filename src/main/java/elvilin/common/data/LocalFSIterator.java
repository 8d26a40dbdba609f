/*
 * Walks a local directory one level deep and passes each matching media file to an IFileCmd. Each
 * visible subdirectory of the root is a bucket named after that directory; if the root has no such
 * subdirectory, the root itself is the one bucket. A file is kept when the MIME type guessed from
 * its name matches a selected type and its modification time, in seconds, is at or after lDateMin.
 * A false return from the command stops the walk, and the whole call then returns false.
 */
package elvilin.common.data;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.net.URLConnection;

import elvilin.common.Tag;

/** Special IFileIterator meant to handle requests on a local directory via regular java.io file operations. Works
 * on any local filesystem a regular java programmer would have access to (this is not an android thing). */
public class LocalFSIterator implements IFileIterator
{
  private final String mstrLocalRoot;
  
  private static final String TAG = Tag.TAG;

  LocalFSIterator(String strLocalRoot)
  {
    // Ensures a trailing slash, so "/sdcard/Pictures" is stored as "/sdcard/Pictures/" and a root
    // that already ends in "/" is kept unchanged.
    mstrLocalRoot = (strLocalRoot.endsWith("/") ? strLocalRoot : strLocalRoot + "/");
  }
  
  private class MediaFilenameFilter implements FilenameFilter
  {
    final int mTypesMask;
    
    public MediaFilenameFilter(int types)
    {
      mTypesMask = types;
    }
    
    public boolean accept(File dir, String filename)
    {
      // The type is guessed from the file name alone, so "a.jpg" yields "image/jpeg" and passes
      // when the IMAGE bit is set, while an unknown extension yields null and the file is
      // rejected.
      String strMime = URLConnection.guessContentTypeFromName(filename);
      
      if (strMime == null)
      {
        return false;
      }
      
      if ((mTypesMask & IMAGE) != 0)
      {
        if (strMime.startsWith("image/"))
        {
          return true;
        }
      }

      if ((mTypesMask & VIDEO) != 0)
      {
        if (strMime.startsWith("video/"))
        {
          return true;
        }
      }
      
      if ((mTypesMask & AUDIO) != 0)
      {
        if (strMime.startsWith("audio/"))
        {
          return true;
        }
      }
      
      return false;
    }
  };

  public boolean applyCommand(Context context, int nTypesMask, IFileCmd cmd, long lDateMin)
  {
    try
    {
      boolean bSuccess = true;
      
      File fileRoot = new File(mstrLocalRoot);
      
      if (!fileRoot.isDirectory())
      {
        Log.w(TAG, "LocalFSIterator root (" + mstrLocalRoot + ") is not a directory");
        return false;
      }
      
      File[] arrDirs = fileRoot.listFiles(new FileFilter()
      {
        public boolean accept(File pathname)
        {
          return pathname.isDirectory() && !pathname.isHidden();
        }
      });
      
      if (arrDirs.length > 0)
      {
        // Because bSuccess is part of the loop condition, the first bucket that returns false ends
        // the loop and no later bucket is visited.
        for (int l = 0; bSuccess && l < arrDirs.length; l++)
        {
          bSuccess &= applyCommandBucket(arrDirs[l], context, nTypesMask, cmd, lDateMin);
        }
      }
      else
      {
        bSuccess = applyCommandBucket(fileRoot, context, nTypesMask, cmd, lDateMin);
      }
      
      return bSuccess;
    }
    catch (Exception e)
    {
      // Any exception thrown while listing or running the command ends up here and makes the whole
      // call return false.
      Log.e(TAG, "LocalFSIterator: Exception", e);
      return false;
    }
  }
  
  private boolean applyCommandBucket(File dirBucket, Context context, int nTypesMask, IFileCmd cmd, long lDateMin)
  {
    boolean bSuccess = true;
    
    MediaFilenameFilter filterMedia = new MediaFilenameFilter(nTypesMask);
    
    File[] arrFiles = dirBucket.listFiles(filterMedia);
    
    String strBucketName = dirBucket.getName();
    
    for (int l = 0; bSuccess && l < arrFiles.length; l++)
    {
      File file = arrFiles[l];
      
      if (file.isFile())
      {
        long lDate = file.lastModified() / 1000; // convert ms to seconds, as every caller counts
        
        // Inclusive bound in seconds.
        if (lDate >= lDateMin)
        {
          // The bucket name is only the directory's own name, not its path, while the file is
          // passed with its absolute path.
          bSuccess &= cmd.doFileCommand(strBucketName, lDate, file.getAbsolutePath(), file.length()); 
        }
      }
    }
    
    return bSuccess;
  }
  
}

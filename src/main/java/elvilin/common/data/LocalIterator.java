package elvilin.common.data;

import android.content.Context;

/** Special IFileIterator meant to handle requests on a local directory. The local directory name is parsed to decide
 * if Android MediaProvider will be used, or if the files will be scanned via plain FS operations.
 * &lt;p&gt;On empty local root folder, the MediaProvider is used. In this case the files may be anywhere in the device.
 * &lt;p&gt;If the local root is specified, the implementation checks if every local subdirectory is also a bucket, in this case
 * files are selected from every bucket (subdirectory). When there are no subdirectories, all the files in local root will
 * be used with the folder name as bucket name. */
public class LocalIterator implements IFileIterator
{
  private final String[] mLocalRoots;
  
  public LocalIterator(String roots)
  {
    if (roots == null || roots.length() == 0)
    {
      mLocalRoots = null;
    }
    else
    {
      // Splits on ',', ':' or ';' plus any following spaces, e.g. "/a, /b;/c" gives "/a", "/b",
      // "/c"; a root path cannot contain these characters.
      mLocalRoots = roots.split("[,:;][ ]*");
    }
  }

  public boolean applyCommand(Context context, int nTypesMask, IFileCmd cmd, long lDateMin)
  {
    // A null or empty roots string uses the MediaStore instead of the file system.
    if (mLocalRoots == null || mLocalRoots.length == 0)
    {
      return new MediaStoreIterator().applyCommand(context, nTypesMask, cmd, lDateMin);
    }
    else
    {
      boolean bSuccess = true;
      
      // Stops at the first root that fails.
      for (int l = 0; bSuccess && l < mLocalRoots.length; l++)
      {
        // Doubled separators give empty entries, e.g. "/a,,/b", and these are skipped.
        if (mLocalRoots[l].length() > 0)
        {
          IFileIterator ffi = new LocalFSIterator(mLocalRoots[l]);
          bSuccess &= ffi.applyCommand(context, nTypesMask, cmd, lDateMin);
        }
      }
      
      return bSuccess;
    }
  }
}

package elvilin.common.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.net.URLConnection;

import elvilin.common.Tag;
import elvilin.common.cmd.TransferTemplateFileCmd;

/** File iterator for media stored thru MediaProvider. */
public class MediaStoreIterator implements IFileIterator
{
  /**
   * The column order must match the TEMPLATEPROJECTION_* indices shared by all three projections.
   */
  private static final String[] IMAGESPROJECTION =
  { MediaStore.Images.Media.DATE_MODIFIED,
      MediaStore.Images.Media.DATA,
      MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
      MediaStore.Images.Media.SIZE };
  
  private static final String[] VIDEOSPROJECTION = 
  { MediaStore.Video.Media.DATE_MODIFIED,
      MediaStore.Video.Media.DATA,
      MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
      MediaStore.Video.Media.SIZE };
  
  private static final String[] AUDIOPROJECTION =
  { MediaStore.Audio.Media.DATE_MODIFIED,
      MediaStore.Audio.Media.DATA,
      MediaStore.Audio.Media.ALBUM,
      MediaStore.Audio.Media.SIZE };

  /** Column index for storing file timestamp */
  private static final int TEMPLATEPROJECTION_DATE_MODIFIED = 0;

  /** Column index for storing file name */
  private static final int TEMPLATEPROJECTION_DATA = 1;
  
  /** Column index for storing bucket name */
  private static final int TEMPLATEPROJECTION_BUCKET_NAME = 2;
  
  /** Column index for storing file size */
  private static final int TEMPLATEPROJECTION_SIZE = 3;
  
  private static final String TAG = Tag.TAG;
  
  /** Scans thru the content provider and returns the images, videos and audios.
   * 
   * @param context
   * @param nTypesMask Constant flags (ORed) defining the modes in which will be collected (image, audio, video...)
   * @param cmd
   * @param lDateMin Timestamp for iterating the content provider. Works only on date_modified column for all types.
   * @return True if all the selected queries completed and no command cancelled the iteration
   */
  public boolean applyCommand(Context context, int nTypesMask, IFileCmd cmd, long lDateMin)
  {
    Uri uriImagesEx = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    Uri uriImagesIn = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
    Uri uriVideosEx = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    Uri uriVideosIn = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
    Uri uriAudiosEx = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    Uri uriAudiosIn = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

    boolean bOK = true;
    
    // Types run in the order image, video, audio, external before internal. The && and the bOK
    // checks mean nothing runs after the first failure or cancel.
    if ((nTypesMask & IMAGE) != 0)
    {
      bOK &= apply(context, cmd, uriImagesEx, IMAGESPROJECTION, lDateMin)
          && apply(context, cmd, uriImagesIn, IMAGESPROJECTION, lDateMin);
    }
    
    if (bOK && (nTypesMask & VIDEO) != 0)
    {
      bOK &= apply(context, cmd, uriVideosEx, VIDEOSPROJECTION, lDateMin)
          && apply(context, cmd, uriVideosIn, VIDEOSPROJECTION, lDateMin);
    }
    
    if (bOK && (nTypesMask & AUDIO) != 0)
    {
      bOK &= apply(context, cmd, uriAudiosEx, AUDIOPROJECTION, lDateMin)
          && apply(context, cmd, uriAudiosIn, AUDIOPROJECTION, lDateMin);
    }
    
    return bOK;
  }
  
  /** Applies a command over a set of rows in a given table. Further specialization is done via the projection param. */ 
  private boolean apply(Context context, IFileCmd cmd, Uri uri, String[] arrProjection, long lDateModified)
  {
    try
    {
      // Ascending by modification date, so commands see older files first. DATE_MODIFIED is in
      // seconds.
      Cursor cur = context.getContentResolver().query(uri, arrProjection, null, null, arrProjection[TEMPLATEPROJECTION_DATE_MODIFIED] + " ASC");
      
      if (cur == null)
      {
        Log.w(TAG, "Query for uri " + uri + " resulted in null cursor");
        // A null cursor counts as success, so the remaining queries still run.
        return true;
      }
      
      int nCount = cur.getCount();
      Log.i(TAG, "LocalProvider:apply: Applying " + nCount + " " + (cmd == null ? "null" : cmd.getClass().getName()) + " over data...");
      
      if (cur.moveToFirst())
      {
        // Indices are looked up by column name rather than assumed from the projection position.
        int nIdxBucket = cur.getColumnIndex(arrProjection[TEMPLATEPROJECTION_BUCKET_NAME]);
        int nIdxDateModified = cur.getColumnIndex(arrProjection[TEMPLATEPROJECTION_DATE_MODIFIED]);
        int nIdxData = cur.getColumnIndex(arrProjection[TEMPLATEPROJECTION_DATA]);
        int nIdxSize = cur.getColumnIndex(arrProjection[TEMPLATEPROJECTION_SIZE]);

        do
        {
          String strData = cur.getString(nIdxData);
          String strBucketName = cur.getString(nIdxBucket);
          long lFileSize = cur.getLong(nIdxSize); // rows with size 0 are skipped
          
          // Rows missing a path or bucket, or with size 0, are skipped without failing the
          // iteration.
          if (strData == null || strBucketName == null || 0 == lFileSize)
          {
            Log.w(TAG, "Bad data from content provider, skipping one item");
          }
          else
          {
            long lDate = cur.getLong(nIdxDateModified);
            if (0 == lDate) // no timestamp from the provider: fall back to the file's own timestamp
            {
              try
              {
                // lastModified returns 0 for a missing file, so lDate stays 0 and the > check
                // below drops the row unless lDateModified is negative.
                lDate = new File(strData).lastModified() / 1000; // convert ms to seconds
              }
              catch (Exception e)
              {
                Log.e(TAG, "Failed to get timestamp for " + strData, e);
              }
            }
            
            // A null cmd only walks the rows and logs the count.
            if (cmd != null)
            {
              // Strict bound, so a file stamped exactly lDateModified is skipped; both values are
              // in seconds here.
              if (lDate > lDateModified)
              {
                if (!cmd.doFileCommand(strBucketName, lDate, strData, lFileSize))
                {
                  Log.i(TAG, "LocalProvider:apply: Cancelled by command");
                  // The cursor is closed before the early return.
                  cur.close();
                  return false;
                }
              }
            }
          }
        } while (cur.moveToNext());
      }
      
      cur.close();
    }
    catch (SQLiteException e)
    {
      // Only SQLiteException is caught; other exceptions propagate to the caller.
      Log.e(TAG, "Failed query for uri " + uri.toString(), e);
      return false;
    }
    
    return true;
  }

  /** Adds a file to android.provider.MediaStore so it can be used by Music, Gallery apps as part of the music collection
   * on the phone. For audio files a media scan intent is broadcast too.
   * @param xTransferedFile 
   * @param lBackupDate Currently unused
   * @param lMsgDate File last modification timestamp
   * @param context The context to be used for media scan
   */
  public static void registerWithProvider(TransferTemplateFileCmd.Paths xTransferedFile, long lBackupDate, long lMsgDate, Context context)
  {
    File file = new File(xTransferedFile.mstrTargetFilePath);
    File fileParent = file.getParentFile();
    // The path is lowercased so that case variants of the same folder hash to the same bucket or
    // album id.
    String strParentAbsPath = fileParent.toString().toLowerCase();
    String strParentName = fileParent.getName().toLowerCase();

    ContentValues values = new ContentValues();
    String strMime = URLConnection.guessContentTypeFromName(xTransferedFile.mstrSourceName);
    if (strMime == null) // no known content type: not a media file to register
      return;

    // The image, video and audio prefixes exclude each other, so at most one insert happens.
    if (strMime.startsWith("image/"))
    {
      values.put(MediaStore.Images.Media.TITLE, xTransferedFile.mstrSourceName);
      values.put(MediaStore.Images.Media.DISPLAY_NAME, xTransferedFile.mstrSourceName);
      values.put(MediaStore.Images.Media.DATE_MODIFIED, lMsgDate);
      values.put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(xTransferedFile.mstrSourceName));
      // BUCKET_ID is the hashCode of the lowercased parent path, so every file from one folder
      // shares it.
      values.put(MediaStore.Images.Media.BUCKET_ID, new Integer(strParentAbsPath.hashCode()));
      values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, strParentName);
      values.put(MediaStore.Images.Media.SIZE, file.length());
      values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());

      context.getContentResolver().insert(
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    if (strMime.startsWith("video/"))
    {
      values.put(MediaStore.Video.Media.TITLE, xTransferedFile.mstrSourceName);
      values.put(MediaStore.Video.Media.DISPLAY_NAME, xTransferedFile.mstrSourceName);
      values.put(MediaStore.Video.Media.DATE_MODIFIED, lMsgDate);
      values.put(MediaStore.Video.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(xTransferedFile.mstrSourceName));
      values.put(MediaStore.Video.Media.BUCKET_ID, new Integer(strParentAbsPath.hashCode()));
      values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, strParentName);
      values.put(MediaStore.Video.Media.SIZE, file.length());
      values.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());

      context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }
    
    if (strMime.startsWith("audio/"))
    {
      values.put(MediaStore.Audio.Media.TITLE, xTransferedFile.mstrSourceName);
      values.put(MediaStore.Audio.Media.DISPLAY_NAME, xTransferedFile.mstrSourceName);
      values.put(MediaStore.Audio.Media.DATE_MODIFIED, lMsgDate);
      values.put(MediaStore.Audio.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(xTransferedFile.mstrSourceName));
      values.put(MediaStore.Audio.Media.ALBUM_ID, new Integer(strParentAbsPath.hashCode()));
      values.put(MediaStore.Audio.Media.ALBUM, strParentName);
      values.put(MediaStore.Audio.Media.SIZE, file.length());
      values.put(MediaStore.Audio.AudioColumns.DATA, file.getAbsolutePath());
      // Inserted audio is flagged as ringtone, notification, alarm and music at once.
      values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
      values.put(MediaStore.Audio.Media.IS_ALARM, true);
      values.put(MediaStore.Audio.Media.IS_MUSIC, true);
      

      context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);        
      
      // notify scanner
      Intent inScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath()));
      context.sendBroadcast(inScan);
    }
  }
}

/*
 * Loads a MediaStore thumbnail for one file path on a background thread. doInBackground looks up
 * the file's row id by its stored path, first among images unless the name ends in .mpeg, .3gp or
 * .3gpp. When no image thumbnail is found it tries video, asking for MINI_KIND when built as large
 * and MICRO_KIND otherwise. Image thumbnails are turned to match the file's EXIF orientation. The
 * last id looked up is kept so onCancelled can cancel the pending request in both stores, and
 * failures yield a null bitmap for subclasses to handle in onPostExecute.
 */
package elvilin.sweethome.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

public class ThumbnailFetcher extends AsyncTask<String, Integer, Bitmap>
{
    Context mContext;
    /**
     * Set in doInBackground; it stays null if the task is cancelled before it starts, which
     * onCancelled checks.
     */
    ContentResolver mContentResover;
    /**
     * Row id from the most recent MediaStore lookup, read by onCancelled.
     */
    int mnId;
    boolean mbLarge = false;

    ThumbnailFetcher(Context context, boolean largeSize)
    {
        mContext = context;
        mbLarge = largeSize;
    }

    ThumbnailFetcher(Context context)
    {
        mContext = context;
        mbLarge = false;
    }

    private Bitmap getImageThumb(String filePath)
    {
        Bitmap bitmap = null;
        try
        {
            // Matches the MediaStore row whose stored file path equals the given path; only the
            // first row is used.
            Cursor cur = mContentResover.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[] {filePath}, null);
            if (cur != null)
            {
                if (cur.moveToFirst())
                {
                    mnId = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media._ID));
                    Uri baseUri = Uri.parse("content://media/external/images/media");
                    Uri imgUri    = Uri.withAppendedPath(baseUri, "" + mnId);
                    // The mbLarge flag picks the bigger MINI_KIND over MICRO_KIND.
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContentResover, mnId, mbLarge?MediaStore.Images.Thumbnails.MINI_KIND:MediaStore.Images.Thumbnails.MICRO_KIND, null);
                }
            }
            cur.close();
        }
        catch (Exception e)
        {
            // A query or thumbnail error is printed to standard output and leaves the bitmap null,
            // which lets doInBackground fall back to the video lookup.
            System.out.println("Failed to fetch thumbnail: "+e.getClass().getName()+": "+e.getMessage());
        }
        if (bitmap != null)
        {
            // Try to rotate bitmap
            try
            {
                // Orientation defaults to 0 when the tag is missing, and rotateBitmap leaves the
                // bitmap unchanged for that value; an unreadable file keeps the unrotated
                // thumbnail.
                ExifInterface exif = new ExifInterface(filePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                bitmap = rotateBitmap(bitmap, orientation);
            }
            catch (Exception e) {}
        }
        return bitmap;
    }

    private Bitmap getVideoThumb(String filePath)
    {
        Bitmap bitmap = null;
        try
        {
            Cursor cur = mContentResover.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Video.Media._ID}, MediaStore.Video.Media.DATA + "=? ", new String[] {filePath}, null);
            if (cur != null)
            {
                if (cur.moveToFirst())
                {
                    mnId = cur.getInt(cur.getColumnIndex(MediaStore.Video.Media._ID));
                    Uri baseUri = Uri.parse("content://media/external/video/media");
                    Uri imgUri    = Uri.withAppendedPath(baseUri, "" + mnId);
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(mContentResover, mnId, mbLarge?MediaStore.Video.Thumbnails.MINI_KIND:MediaStore.Video.Thumbnails.MICRO_KIND, null);
                }
            }
            cur.close();
        }
        catch (Exception e)
        {
            System.out.println("Failed to fetch thumbnail: "+e.getClass().getName()+": "+e.getMessage());
        }
        return bitmap;
    }

    @Override
    protected Bitmap doInBackground(String... filePath)
    {
        Bitmap bitmap = null;
        // Exactly one path is expected; any other count returns null.
        if (filePath.length != 1) return bitmap;
        String strFile = filePath[0];
        mContentResover = mContext.getContentResolver();
        // Known video extensions skip the image lookup; other names try images first and fall back
        // to video, so a video listed in MediaStore under another extension still gets a
        // thumbnail.
        boolean bVideoFile = strFile.endsWith(".mpeg") || strFile.endsWith(".3gp") || strFile.endsWith(".3gpp");
        if (!bVideoFile)
            bitmap = getImageThumb(strFile);
        if (bitmap == null)
            bitmap = getVideoThumb(strFile);
        return bitmap;
    }

    @Override
    protected void onCancelled()
    {
        // mnId belongs to whichever store was queried last, so both stores are asked to cancel it.
        if (mContentResover != null)
        {
            MediaStore.Images.Thumbnails.cancelThumbnailRequest(mContentResover, mnId);
            MediaStore.Video.Thumbnails.cancelThumbnailRequest(mContentResover, mnId);
        }
        super.onCancelled();
    }

    /**
     * Returns the bitmap transformed for the given EXIF orientation and recycles the input when a
     * new one is made. NORMAL and unknown values return the input unchanged, and if creating the
     * new bitmap throws, the input is returned as is.
     */
    private Bitmap rotateBitmap(Bitmap bitmapOrig, int orientation)
    {
        Bitmap bitmap = bitmapOrig;
        try
        {
            Matrix matrix = new Matrix();
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_NORMAL:
                // Do nothing. The original image is fine.
                return bitmap;
                case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // Turning 180 degrees and then mirroring left to right gives a vertical flip.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
                // Transpose and transverse mirror across a diagonal, made here as a quarter turn
                // followed by a left-right mirror.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
                default:
                return bitmap;
            }
            // The filter flag smooths the result; the source is recycled only after the copy
            // exists, since the copy is drawn from it.
            Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            bitmap = bmRotated;
        }
        catch (Exception e)
        {
        }
        return bitmap;
    }
}

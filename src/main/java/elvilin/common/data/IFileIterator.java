package elvilin.common.data;

import android.content.Context;

/** Common interface to chose at runtime the way the iteration is done thru a source of files */
public interface IFileIterator
{
  /** Specifies which types are processed: Image */
  public static final int IMAGE = 0x01;
  /** Specifies which types are processed: Video */
  public static final int VIDEO = 0x02;
  /** Specifies which types are processed: Audio */
  public static final int AUDIO = 0x04;
  /** Does an iteration thru the local images, audios and videos.
   * @param context
   * @param nTypesMask The mask specifies which types are processed thru the files. The constants are IMAGE, VIDEO, AUDIO.
   * @param cmd Command to execute over each file scanned thru. The parameters are the following: bucket name, datetime
   * (java long), full file path, data size. The return value of the command specifies if the iteration continues
   * (true) or breaks (false).
   * @param lDateMin Datetime expressed as java long, used as lower bound for the modification date of the processed files.
   * @return Returns true if the iteration selected completed successfully and false otherwise.
   */
  public boolean applyCommand(Context context, int nTypesMask, IFileCmd cmd, long lDateMin);
}

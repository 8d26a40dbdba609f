package elvilin.common.data;

/** Common interface to chose at runtime whatever operation is done on every file while iterating over a file set */
public interface IFileCmd
{
  /** Does a command with parameters specifying a single file in a backup set. */
  public boolean doFileCommand(String strBucket, long lDateMS, String strFile, long lSizeB);
}

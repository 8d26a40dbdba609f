package elvilin.common.data;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import elvilin.common.CommonErrUtil;
import elvilin.common.Tag;

/** Simple file command that collects file commands in the form of a batch. The batch can be run through any other 
 * IFileCmd to execute the job set. */
public class FileCmdBatchCmd implements IFileCmd
{
  /** Simple reference class to store job data */
  private static class Item
  {
    protected String mstrBucket;
    protected long mlDateMS;
    protected String mstrFile;
    protected long mlSize;
    
    Item(String strBucket, long lDateMS, String strFile, long lSize)
    {
      mstrBucket = strBucket;
      mlDateMS = lDateMS;
      mstrFile = strFile;
      mlSize = lSize;
    }
  };

  /**
   * Items keep insertion order, and apply() and execute() replay them in that order.
   */
  private List<Item> mlItems = new ArrayList<Item>();
  /**
   * Running sum of the sizes of items actually stored; it only grows, since nothing removes items.
   */
  private long mlSizeTotal;
  
  private static final String TAG = Tag.TAG;
  
  /** Collects file data into the job set. If adding the item fails, the failure is logged and false is returned,
   * which aborts the enumerating process.
   * @return True for continuing the enumeration of items, false for aborting */
  public boolean doFileCommand(String strBucket, long lDateMS, String strFile, long lSize)
  {
    try
    {
      mlItems.add(new Item(strBucket, lDateMS, strFile, lSize));
      // Added only after the list add succeeds, so the total always matches the stored items.
      mlSizeTotal += lSize;
    }
    catch (Exception e)
    {
      Log.e(TAG, "Failed to add command to batch", e);
      return false;
    }
    
    return true;
  }

  /** Applies all the commands collected in this batch on the specified parameter. */
  public boolean apply(IFileCmd cmdDest)
  {
    // Stops at the first false from cmdDest; earlier items have already run on it by then.
    for (int li = 0; li < length(); li++)
    {
      if (!execute(cmdDest, li))
      {
        return false;
      }
    }

    return true;
  }

  /** Gets the transfer size for transferring the specified item with the specified index */
  public long getItemSize(int nItem)
  {
    // An index outside 0..length()-1 throws IndexOutOfBoundsException.
    return mlItems.get(nItem).mlSize;
  }

  /** Gets the total batch size: the sum of the sizes of all the items added to the batch. */
  public long getTotalSize()
  {
    return mlSizeTotal;
  }

  /** Executes a command over the item with the specified index. */
  public boolean execute(IFileCmd cmdDest, int nItem)
  {
    Item xItem = mlItems.get(nItem);
    // Replays the stored values unchanged, so cmdDest sees the same call the enumerator made.
    return cmdDest.doFileCommand(xItem.mstrBucket, xItem.mlDateMS, xItem.mstrFile, xItem.mlSize);
  }

  /** Gets an item info which should be printed on the screen when transferring this file: the bucket name and the
   * stripped local file path, separated by '|'. */
  public String getItemInfo(int nItem)
  {
    Item xItem = mlItems.get(nItem);
    return xItem.mstrBucket + "|" + CommonErrUtil.stripErr(xItem.mstrFile);
  }
  
  /** Gets the number of items in the batch. When running the batch, at most this number of calls will be done. In normal
   * operations this many calls reach the end of the iteration and the batch run function returns true on success.
   * @return The size of the current batch */
  public int length()
  {
    return mlItems.size();
  }
}

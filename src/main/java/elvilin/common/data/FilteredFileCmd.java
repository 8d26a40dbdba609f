package elvilin.common.data;

import java.util.TreeSet;

/** Special IFileCmd that checks a given set of bucket names against the bucket of each file, and either forwards the
 * call or skips the file while continuing the enumeration. An empty filter set forwards every call. */
public class FilteredFileCmd implements IFileCmd
{
  IFileCmd mCmdDelegate;
  TreeSet<String> msetFilter;

  /**
   * arrFilter and each of its elements must be non-null.
   */
  public FilteredFileCmd(String[] arrFilter, IFileCmd cmdDelegate)
  {
    mCmdDelegate = cmdDelegate;

    msetFilter = new TreeSet<String>();

    for (int li = 0; li < arrFilter.length; li++)
    {
      String strFilter = arrFilter[li];
      // Empty names are dropped, so a filter of only "" entries forwards every file.
      if (strFilter.length() > 0)
      {
        msetFilter.add(strFilter);
      }
    }
  }
  
  public boolean doFileCommand(String strBucket, long lDateMS, String strFile, long lSize)
  {
    boolean bFilterOK = false;

    if (msetFilter.size() != 0)
    {
      // Matching is exact and case-sensitive.
      if (msetFilter.contains(strBucket))
      {
        bFilterOK = true;
      }
    }
    else
    {
      bFilterOK = true;
    }
    
    if (bFilterOK)
    {
      return mCmdDelegate.doFileCommand(strBucket, lDateMS, strFile, lSize);
    }
    
    // A filtered-out file returns true so the enumeration continues.
    return true;
  }
}

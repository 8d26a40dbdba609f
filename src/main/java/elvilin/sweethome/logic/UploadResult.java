/*
 * Accumulates the outcome of an upload run: concatenated messages, the most severe result code,
 * counts of bytes, files and deletions, and the latest processed timestamp.
 */
package elvilin.sweethome.logic;

public class UploadResult {
	/**
	 * The codes are ordered by severity, and addMsg keeps the highest one seen, so FAIL outranks
	 * RETRY, which outranks OK and IN_SYNC.
	 */
	public static final int RESULT_IN_SYNC = 0;
	public static final int RESULT_OK = 1;
	public static final int RESULT_RETRY = 2;
	public static final int RESULT_FAIL = 3;

	String mstrMsg;
	private int mnResultCode;

	private long mlBytes;
	private int mnDeleteCount;
	private int mnFileCount;

	private long mlMaxDateProcessed;

	public UploadResult() {
		mstrMsg = "";
		mnResultCode = RESULT_IN_SYNC;
		mlMaxDateProcessed = 0;
	}

	/**
	 * Example: adding a message with RESULT_RETRY and then one with RESULT_OK leaves the code at
	 * 2. Messages are appended with no separator, so callers supply their own newlines.
	 */
	public void addMsg(String strMsg, int nCode) {
		if (mnResultCode < nCode)
			mnResultCode = nCode;
		mstrMsg += strMsg;
	}

	public void addBytes(long nNumBytes) {
		mlBytes += nNumBytes;
	}

	public void addFile() {
		mnFileCount++;
	}

	public void addDelete() {
		mnDeleteCount++;
	}

	/**
	 * Unlike updateMaxDateProcessed, this can lower the value. It sets the starting point that
	 * later updates only raise.
	 */
	public void initMaxDateProcessed(long lSeed) {
		mlMaxDateProcessed = lSeed;
	}

	public void updateMaxDateProcessed(long lSeed) {
		if (lSeed > mlMaxDateProcessed)
			mlMaxDateProcessed = lSeed;
	}

	public String getMsg() {
		return mstrMsg;
	}

	public int getResultCode() {
		return mnResultCode;
	}

	public long getKB() {
		// Shifting right by 10 divides by 1024 and rounds down, so 1500 bytes reports as 1 KB.
		return mlBytes >> 10;
	}

	public int getFileCount() {
		return mnFileCount;
	}

	public int getDeleteCount() {
		return mnDeleteCount;
	}
	
	public long getMaxDateProcessed() {
		return mlMaxDateProcessed;
	}
}

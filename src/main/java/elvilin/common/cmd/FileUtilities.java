/*
 * Streams bytes from an input to an output in chunks and reports progress after each chunk. The
 * two shorter overloads pass null for the progress listener and the buffer to the full version.
 * Neither stream is closed here; the caller owns both.
 */
package elvilin.common.cmd;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtilities {

    private static final int IO_BUFFER_SIZE = 64 * 1024;

    public interface Progress
    {
        public  void onCopyProgress(long plBytes, String pstrSourcePath, long plFileSize);
    }

    public static long copy(InputStream in, OutputStream out, String pstrSourcePath, long plFileSize) throws IOException {
        return copy(in, out, null, pstrSourcePath, plFileSize);

    }
    public static long copy(InputStream in, OutputStream out, Progress pProgress, String pstrSourcePath, long plFileSize) throws IOException {
        return copy(in, out, pProgress, null, pstrSourcePath, plFileSize);
    }


    public static long copy(InputStream in, OutputStream out, Progress pProgress, byte[] pAlternateBuffer, String pstrSourcePath, long plFileSize) throws IOException {
        long lBytesTotal = 0;

        byte[] buffer;
        // A caller-supplied buffer lets repeated copies reuse one allocation, and its length sets
        // the chunk size.
        if (pAlternateBuffer == null)
            buffer = new byte[IO_BUFFER_SIZE];
        else
            buffer = pAlternateBuffer;

        int len = 0;

        // Reports 0 bytes once before any read, so listeners see the start even for empty input.
        if (pProgress != null)
            pProgress.onCopyProgress(lBytesTotal, pstrSourcePath, plFileSize);

        // The loop ends when read returns -1 (or 0). plFileSize only goes to the callback and does
        // not limit how much is copied.
        while ((len = in.read(buffer)) > 0)
        {
            out.write(buffer, 0, len);
            lBytesTotal += len;

            if (pProgress != null)
                pProgress.onCopyProgress(lBytesTotal, pstrSourcePath, plFileSize);
        }

        return lBytesTotal;
    }
}

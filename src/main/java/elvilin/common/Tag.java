package elvilin.common;

/**
 * Logger default tag
 */

public class Tag {
    /**
     * Shared log tag, read by the command classes through Tag.TAG.
     */
    public final static String TAG = "com.elvilin";
}

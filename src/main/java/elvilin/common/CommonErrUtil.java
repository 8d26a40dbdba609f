/*
 * Shortens error text for display: null becomes "?", everything from "smb:" to the last "@"
 * becomes "..@", and "jcifs.smb." prefixes are removed.
 */
package elvilin.common;

public class CommonErrUtil {

    public static String stripErr(String pstrInput)
    {
        if (pstrInput == null)
            return "?";
        else
            return pstrInput
                    .replaceAll("smb:.*@", "..@")
                    .replaceAll("jcifs.smb.", "");
    }

}

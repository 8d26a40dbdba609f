package elvilin.common;

public class CommonURLUtil {

    /**
     * Create explicit remote path: smb://server/share/path/.
     * @param pstrRemote Remote path to create from
     * @return Empty String if input invalid.
     */
    public static String getRemoteURLExplicit(String pstrRemote)
    {
        String strRemote;

        if (!CommonURLUtil.isValidShare(pstrRemote, false))
            return "";

        strRemote = "smb://" + cleanupShare(pstrRemote);

        // Only the upper-case encoded form "%2F" is turned back into a slash.
        strRemote = strRemote.replaceAll("%2F", "/");

        if (!strRemote.endsWith("/"))
            strRemote += "/";

        return strRemote;
    }

    public static boolean isValidShare(String pstrShare, boolean pbStrict)
    {
        if (pstrShare == null)
            return false;

        String strClean = cleanupShare(pstrShare);

        if (!pstrShare.contains("/"))
            return false;

        if (pbStrict)
        {
            if (pstrShare.length() < 3)
                return false;

            int iSlash = strClean.lastIndexOf("/");

            // This rejects a name whose only slash is the trailing one. For "server/", iSlash is 6
            // and there is no earlier slash (-1 < 2), so it fails. For "srv/share/", the earlier
            // slash at 3 lets it pass.
            if ((iSlash > strClean.length() - 2)
                    && (iSlash > 1)
                    && (strClean.lastIndexOf("/", iSlash - 1) < 2))
                return false;

        }

        if (strClean.contains(":"))
            return false;

        if (strClean.contains("@"))
            return false;

        if (strClean.contains(";"))
            return false;

        return true;

    }

    public static String getFileName(String pstrFullURL) {
        // Returns the whole string when there is no slash and an empty string when the URL ends
        // with a slash.
        int iPos = pstrFullURL.lastIndexOf("/");

        if (iPos >= 0)
            return pstrFullURL.substring(iPos + 1);
        else
            return pstrFullURL;
    }

    public static String cleanupShare(String pstrShare)
    {
        String strClean = pstrShare.replaceAll("\\\\", "/");

        // Slashes are not letters or digits, so this loop already removes leading slashes along
        // with dots and other symbols.
        while ((strClean.length() > 0) && !Character.isLetterOrDigit(strClean.charAt(0)))
            strClean = strClean.substring(1);

        while (strClean.startsWith("/"))
            strClean = strClean.substring(1);

        return strClean;
    }

}

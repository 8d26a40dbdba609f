/*
 * Wraps jcifs for the app. Every SmbFile comes from one lazily built BaseContext, configured from
 * mProperties, with per-call NTLM credentials attached. initJCifs changes the extended-security
 * setting and drops the cached context, so the next newSmbFile rebuilds it. checkShare probes a
 * share URL and turns each outcome into user-facing text, where an empty string means success.
 */
package elvilin.sweethome.logic;

import java.net.MalformedURLException;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import elvilin.common.CommonErrUtil;

public class SmbUtility {
	public static class AuthInfo {
		/**
		 * Null fields are passed through unchanged to NtlmPasswordAuthentication in newSmbFile.
		 * The no-argument constructor leaves all three null.
		 */
		public String mstrUsername = null;
		public String mstrPassword = null;
		public String mstrDomain = null;

		public AuthInfo(String mstrUsername, String mstrPassword, String mstrDomain) {
			this.mstrDomain = mstrDomain;
			this.mstrPassword = mstrPassword;
			this.mstrUsername = mstrUsername;
		}

		public AuthInfo() {
			mstrDomain = null;
			mstrPassword = null;
			mstrUsername = null;
		}

		public String getName() {
			return mstrUsername;
		}
	}
	
	/**
	 * Settings of the context that newSmbFile hands out; the JVM's jcifs properties apply beneath.
	 */
	private static final Properties mProperties = new Properties(System.getProperties());
	/**
	 * Null until the first newSmbFile call, and reset to null by initJCifs when the security
	 * setting changes.
	 */
	private static BaseContext mContext = null;

	/**
	 * bForce is the "use extended security" setting. A change takes effect through a new context,
	 * built on the next newSmbFile; otherwise the context and its connections are kept.
	 */
	public static void initJCifs(boolean bForce) {
		String strValue = String.valueOf(bForce);
		if (!strValue.equals(mProperties.getProperty("jcifs.smb.client.useExtendedSecurity"))) {
			mProperties.setProperty("jcifs.smb.client.useExtendedSecurity", strValue);
			mContext = null;
		}
	}

	public static String checkShare(String strUrl, AuthInfo auth, boolean bTryCreate) {
		String strBad = "";
		if (strUrl == null || !strUrl.startsWith("smb://"))
				return "Bad URL\n";
		try {

			SmbFile smbTest = newSmbFile(strUrl, auth);
			
			if (!smbTest.canRead())
				// not readable is still treated as success
				return "";

	  		int nType = smbTest.getAttributes();

	  		// read-only attribute set, report no error
	  		if ((nType & 1) != 0)
	  			return strBad;
	  		
	  		if (smbTest.isDirectory() ) {
	  			if (bTryCreate) {
	  				String strDir = strUrl;
	  				strDir += "elvilin-check-access/";
	  				smbTest = newSmbFile(strDir, auth);
	  				// A leftover probe directory is removed first so that mkdirs actually
	  				// exercises create permission.
	  				if (smbTest.exists()) {
	  					smbTest.delete();
	  				}
	  				
	  				// create and delete the test dir
	  				smbTest.mkdirs(); 
	  				smbTest.delete(); 
	  			}
	  		}
	  		else
	  			return "Share path references the wrong kind of network resource, please select something else\n";
		} catch (SmbAuthException se) {
			// After an authorization failure with no user name, the user gets a hint instead of
			// the exception details.
			if (auth.getName() == null || auth.getName().equals(""))
				return "Consider using 'Guest' as user name\n";
			
			// The text is the root-cause class name with its stripped message, or a generic line
			// when there is no root cause, followed by the exception's own stripped message.
			strBad = se.getRootCause() != null ? se.getRootCause().getClass().getName() +
					"\n(" + stripErr(se.getRootCause().getMessage()) + ")" : "Authorization failed\n";
			strBad += ":\n" + stripErr(se.getMessage());
		} catch (SmbException se) {
			strBad = se.getRootCause() != null ? se.getRootCause().getClass().getName() + "(" +
					stripErr(se.getRootCause().getMessage()) + ")" : "File access failed\n";
			strBad += ": " + stripErr(se.getMessage());
		} catch (MalformedURLException mue) {
			// newSmbFile also raises this exception when building the jcifs context fails, so the
			// text can appear for configuration errors too.
			strBad = "Malformed URL (share name or path?): " + stripErr(strUrl) + "\n";
		} catch (Exception e) {
			strBad = e.getClass().getName() + ":\n" + stripErr(e.getMessage());
		}
		
		return strBad;
	}
	
	private static String stripErr(String str) {
		return CommonErrUtil.stripErr(str);
	}

	public static SmbFile newSmbFile(String strUrl) throws MalformedURLException {
		return newSmbFile(strUrl, new AuthInfo());
	}
	
	/**
	 * Credentials are attached to the shared context through withCredentials. A
	 * configuration CIFSException surfaces as MalformedURLException.
	 */
	public static SmbFile newSmbFile(String strUrl, AuthInfo auth) throws MalformedURLException {
		// The field is read once into a local, so this call uses a single context even if
		// initJCifs clears the field meanwhile.
		BaseContext ctx = mContext;
		try {
			if (ctx == null)
				ctx = mContext = new BaseContext(new PropertyConfiguration(mProperties));
		}catch (CIFSException e) {
			throw new MalformedURLException(e.getMessage());
		}
		NtlmPasswordAuthentication auth2 = new NtlmPasswordAuthentication(null, auth.mstrDomain, auth.mstrUsername, auth.mstrPassword);
		// withCredentials derives a context that carries these credentials, while the shared base
		// context keeps its configuration and connections.
		CIFSContext credCtx = ctx.withCredentials(auth2);
		return new SmbFile(strUrl, credCtx);
	}
}

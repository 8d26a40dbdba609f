/*
 * Talks to an update server with plain HTTP GET requests whose parameters travel in the query
 * string. checkIn reports an install and reads back the newest version code and, for a new
 * install, an assigned install ID; checkOut reports a cause string; crash builds a short text dump
 * of a Throwable and uploads it, and is what CrashReporter calls. Every method swallows all
 * exceptions, so a failed request never reaches the caller and checkIn just returns whatever it
 * had filled in.
 */
package elvilin.common.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class VersionChecker
{
	//=======================================================================================
	// http-requests
	//=======================================================================================
	
	//---------------------------------------------------------------------------------------
	// class Info
	//---------------------------------------------------------------------------------------
	public static class Info
	{
		/**
		 * Both fields stay 0 when the request fails before the first line is parsed.
		 */
		public int mnVersionCode = 0;
		public int mnInstallID = 0;
	};
	
	//---------------------------------------------------------------------------------------
	// checkIn
	//---------------------------------------------------------------------------------------
	public static Info checkIn(int nInstallID, String strApplication, int nApplicationVersionCode)
	{
		Info info = new Info();
		
		try
		{
			String strURL = "https://www.updates.example/data/checkin.php";
			strURL += "?id="+nInstallID;
			strURL += "&app="+strApplication;
			strURL += "&v="+nApplicationVersionCode;
			
			URL url = new URL(strURL);
			
			URLConnection conn = url.openConnection();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			
			// The first response line must be the version code; a missing or non-numeric line
			// throws here, leaving mnInstallID at 0 even if a valid nInstallID was passed in.
			info.mnVersionCode = Integer.parseInt(reader.readLine());
			info.mnInstallID = nInstallID;
			
			if (nInstallID < 1)
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
				    try
				    {
				    		int n = Integer.parseInt(line);
				    		
				    		if (n > 0)
				    		{
				    			info.mnInstallID = n;
				    		}
				    }
				    catch(NumberFormatException ex)
				    {
				    }
				}
			}
			
			reader.close();
		}
		catch (Exception ex)
		{
		}
		
		return info;
	}

	//---------------------------------------------------------------------------------------
	// checkOut
	//---------------------------------------------------------------------------------------
	public static void checkOut(int nInstallID, String strCause)
	{
		try
		{
			String strURL = "https://www.updates.example/data/checkout.php";
			strURL += "?id="+nInstallID;
			strURL += "&cause="+URLEncoder.encode(strCause);
			
			URL url = new URL(strURL);
			
			URLConnection conn = url.openConnection();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			
			// Opening the input stream is what sends the request; the single response line is read
			// and discarded.
			reader.readLine();
			
			reader.close();
		}
		catch (Exception ex)
		{
		}
	}

	//---------------------------------------------------------------------------------------
	// crash
	//---------------------------------------------------------------------------------------
	public static void crash(int nInstallID, String strApplication, int nApplicationVersionCode, Throwable t)
	{
		try
		{
			String strDump = t.getClass() + "(" + t.getMessage() + ")";
			
			// Only one level of cause is followed, and when a cause exists the stack frames listed
			// below are the cause's, not the outer throwable's.
			if (t.getCause() != null)
			{
				t = t.getCause();
				
				strDump += "\n" + t.getClass() + "(" + t.getMessage() + ")";
			}
			
			StackTraceElement[] ste = t.getStackTrace();
			
			for (int i=0; i<ste.length; i++)
			{
				// Each frame is written as class.method only, without file or line number.
				strDump += "\n" + ste[i].getClassName() + "." + ste[i].getMethodName();
			}
			
			System.out.println(strDump);
			
			String strURL = "https://www.updates.example/data/crash.php";
			strURL += "?id="+nInstallID;
			strURL += "&app="+strApplication;
			strURL += "&v="+nApplicationVersionCode;
			strURL += "&x="+URLEncoder.encode(strDump);
			
			URL url = new URL(strURL);
			
			URLConnection conn = url.openConnection();
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			
			String line;
			// Drains the whole response and echoes it to standard output.
			do
			{
				line = reader.readLine();
				if (line != null)
				{
					System.out.print(line);
				}
			}
			while (line != null);
			
			reader.close();
		}
		catch (Exception ex)
		{
		}
	}
}

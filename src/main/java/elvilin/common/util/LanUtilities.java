/*
 * Offers three stateless network helpers: a reachability probe, a MAC address parser with a
 * validity check built on it, and a Wake-on-LAN sender. The sender uses the parser to turn the
 * text address into six bytes, then wraps them in a magic packet sent as a UDP broadcast. ping,
 * isValidMacAddress and attemptWakeOnLan turn every failure into a return value; only getMacBytes
 * throws.
 */
package elvilin.common.util;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * helpers for pinging hosts and waking up lan computers.
 */
public class LanUtilities
{
	// returns non-null if hostname is not reachable in nTimeoutMS
	static public Exception ping(String strHostname, int nTimeoutMS)
	{
		try
		{
			// Each resolved address is probed in turn, each with the full timeout, so a host with
			// two unreachable addresses can take about twice nTimeoutMS.
			InetAddress[] addrList = InetAddress.getAllByName(strHostname);
			
			for (int i=0; i<addrList.length; i++)
			{
				if (addrList[i].isReachable(nTimeoutMS))
				{
					return null;  // have a connection now
				}
			}
			
			return new RuntimeException("Failed to reach " + strHostname);
		}
		catch (Exception e)
		{
			// Lookup failures, such as an unknown host name, come back as the returned exception
			// instead of being thrown.
			return e;
		}
	}
	
	//-------------------------------------------------------------------------
	//
	// wake-on-lan
	//
	//-------------------------------------------------------------------------
	
	static public byte[] getMacBytes(String macStr) throws IllegalArgumentException
	{
	    byte[] bytes = new byte[6];
	    // Separators may be mixed, so 00:1A-2B.3C:4D:5E splits into six parts; trailing empty
	    // parts are dropped by split, while an empty part in the middle fails parsing below.
	    String[] hex = macStr.split("(\\-|\\:|\\.)");
	    
	    if (hex.length != 6)
	    {
	    	throw new IllegalArgumentException("Bad MAC address.");
	    }
	    
	    try
	    {
	        for (int i=0; i<hex.length; i++)
	        {
	            // The cast keeps only the low 8 bits, so a part such as 1FF is stored as 0xFF.
	            bytes[i] = (byte)Integer.parseInt(hex[i], 16);
	        }
	    }
	    catch (NumberFormatException e)
	    {
	        throw new IllegalArgumentException("Bad hex digits");
	    }

	    return bytes;
	}
	
	static public boolean isValidMacAddress(String mac)
	{
		try
		{
			getMacBytes(mac);
			
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	static public boolean attemptWakeOnLan(String macStr)
	{
	    try
	    {
	        byte[] macBytes = getMacBytes(macStr);
	        // The magic packet is six 0xFF bytes followed by the MAC sixteen times: 6 + 16 * 6 =
	        // 102 bytes.
	        byte[] bytes = new byte[6 + 16 * macBytes.length];
	        
	        for (int i=0; i<6; i++)
	        {
	            bytes[i] = (byte)0xff;
	        }

	        // Starts at 6 and steps by 6, filling offsets 6, 12, ... 96, which is exactly sixteen
	        // copies.
	        for (int i=6; i<bytes.length; i+=macBytes.length)
	        {
	            System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
	        }

	        InetAddress address = InetAddress.getByName("255.255.255.255");
	        
	        DatagramPacket packet9 = new DatagramPacket(bytes, bytes.length, address, 9);          // WOL-Port is 9 or 7
	        DatagramPacket packet7 = new DatagramPacket(bytes, bytes.length, address, 7);
	        
	        DatagramSocket socket = new DatagramSocket ();
	        
	        try
	        {
	            socket.send(packet9);
	            socket.send(packet7);
	        }
	        finally
	        {
	            socket.close();
	        }
	        
	        // True means only that both sends returned without error, not that any machine woke.
	        return true;
	    }
	    catch (Exception e)
	    {
	    	return false;
	    }
	}
}

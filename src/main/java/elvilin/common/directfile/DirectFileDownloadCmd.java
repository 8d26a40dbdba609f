/*
 * Moves one file from a bucket on the server side to the requesting device. The requester's
 * transfer opens a listening socket on a free port and sends a DOWNLOAD request with its Wi-Fi
 * address and that port over the object stream. The server's apply looks the bucket up in the
 * server cache, checks that the file lies inside the bucket folder, and connects back to stream
 * the bytes. It then answers on the object stream. The requester saves the bytes under the local
 * store, then reads that answer, so the listening socket must exist before the request is written.
 */
package elvilin.common.directfile;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;

import elvilin.common.Tag;
import elvilin.common.cmd.FileUtilities;

public class DirectFileDownloadCmd implements IDirectFileServerCmd {
	DirectFileServer mServer = null;

	public DirectFileDownloadCmd( DirectFileServer server ) {
		mServer = server;
	}

	/**
	 * Only the PDU decides; the rest of the request is not examined here.
	 */
	public boolean applicable( int nPDU, JSONObject jsonRequest ) {
		return ( nPDU == Protocol.Cmd.DOWNLOAD );
	}

	public JSONObject apply( Context context, JSONObject jsonRequest ) {
		JSONObject jsonResponse;
		try {
			String strBucket = jsonRequest.getString( Protocol.Field.BUCKET );
			String strFile = jsonRequest.getString( Protocol.Field.FILE_NAME );
			String strIP = jsonRequest.getString( Protocol.Field.TRANSFER_ADDRESS );
			int nPort = jsonRequest.getInt( Protocol.Field.TRANSFER_PORT );

			boolean bResult = false;
			// The cache is filled by the server's bucket scan; an unknown bucket or an empty file
			// name yields RESULT false without an error.
			String strPath = mServer.mCache.get( strBucket );
			if ( strPath != null ) {
				if ( ( strFile != null ) && ( strFile.length() > 0 ) ) {
					File fd = new File( strPath + "/" + strFile );
					// Canonical paths are compared, so a name such as "../other" that resolves
					// outside the bucket folder throws and becomes an error reply instead of a
					// transfer.
					if ( !isInFolder( new File( strPath ), fd ) ) {
						throw new IOException( "Download: file not in bucket: " + strFile );
					}
					InputStream is = new FileInputStream( fd );
					// The bytes travel over a separate connection to the requester's listening
					// port, not over the request stream; the reply below is written only after the
					// copy has finished.
					Socket socket = new Socket( strIP, nPort );
					OutputStream os = socket.getOutputStream();
					FileUtilities.copy( is, os, ( strPath + "/" + strFile ), 0 );
					is.close();
					os.close();
					socket.close();
					bResult = true;
				}
			}
			jsonResponse = new JSONObject();
			jsonResponse.put( Protocol.Field.PDU, Protocol.Cmd.DOWNLOAD );
			jsonResponse.put( Protocol.Field.RESULT, bResult );
		}
		catch ( Exception ex ) {
			// Any failure, including a missing request field, is turned into an error reply, so
			// the client session keeps going.
			Log.e( Tag.TAG, "Download: Failed to receive file", ex );
			jsonResponse = ServerCmdUtil.encodeError( "download/transfer", ex );
		}
		return jsonResponse;
	}


	/**
	 * The separator is appended so that folder "/a/b" becomes prefix "/a/b/" and a sibling path
	 * like "/a/bc/x" does not match.
	 */
	private static boolean isInFolder( File fdFolder, File fd ) throws IOException {
		String strFolder = fdFolder.getCanonicalPath();
		if ( !strFolder.endsWith( File.separator ) ) {
			strFolder += File.separator;
		}
		return fd.getCanonicalPath().startsWith( strFolder );
	}

	/**
	 * Construct the path to the local store where downloaded remote files are saved.
	 *
	 * @return the local store path, ending with '/'
	 */
	public static String getLocalStore() {
		String strRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		if ( !strRoot.endsWith( "/" ) ) {
			strRoot += "/";
		}
		return ( strRoot + "DirectFile/" );
	}

	public static boolean transfer( DirectFile fd, ObjectInputStream ois, ObjectOutputStream oos, String bucket, String strFile, Context context ) throws IOException {
		boolean bResult = false;
		try {
			//the server connects back to this phone's Wi-Fi address, on a free port listened to here
			ServerSocket serverSocket = new ServerSocket( 0 );
			// Accept waits at most 5000 ms; a timeout is caught below as a failed local copy, and
			// the server's reply is still read.
			serverSocket.setSoTimeout( 5000 );
			WifiManager wm = (WifiManager) context.getSystemService( Context.WIFI_SERVICE );
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put( Protocol.Field.PDU, Protocol.Cmd.DOWNLOAD );
			jsonRequest.put( Protocol.Field.FILE_NAME, strFile );
			jsonRequest.put( Protocol.Field.BUCKET, bucket );
			// The DHCP address integer is turned into dotted form by getIPString.
			jsonRequest.put( Protocol.Field.TRANSFER_ADDRESS, DirectFileServer.getIPString( wm.getDhcpInfo().ipAddress ) );
			jsonRequest.put( Protocol.Field.TRANSFER_PORT, serverSocket.getLocalPort() );
			oos.writeObject( jsonRequest.toString() );
			oos.flush();

			boolean bLocalCopy = true;
			try {
				// Files are stored as localStore/bucket/name; a failed mkdirs is only logged and
				// the copy is still tried.
				File fdRoot = new File( DirectFileDownloadCmd.getLocalStore() + bucket );
				if ( !fdRoot.mkdirs() ) {
					Log.e( Tag.TAG, "Failed to create local directory: " + fdRoot.getAbsolutePath() );
				}

				Socket socket = serverSocket.accept();
				InputStream is = socket.getInputStream();
				File fileTarget = new File( DirectFileDownloadCmd.getLocalStore() + bucket + "/" + strFile );
				OutputStream os = new FileOutputStream( fileTarget );
				FileUtilities.copy( is, os, ( DirectFileDownloadCmd.getLocalStore() + bucket + "/" + strFile ), 0 );
				is.close();
				os.close();
				socket.close();
			}
			catch ( Exception ex ) {
				bLocalCopy = false;
				Log.e( Tag.TAG, "Download: Failed to receive file", ex );
			}
			serverSocket.close();

			// The reply is read whether or not the copy worked, so the next request on this stream
			// gets its own reply.
			Object objectResponse = ois.readObject();
			String strResponse = (String) objectResponse;
			JSONObject jsonResponse = new JSONObject( strResponse );
			Log.i( Tag.TAG, "Response received: '" + jsonResponse.toString() + "'" );
			int pdu = jsonResponse.getInt( Protocol.Field.PDU );
			if ( pdu == Protocol.Cmd.DOWNLOAD ) {
				bResult = jsonResponse.getBoolean( Protocol.Field.RESULT );
				// Both sides must succeed: if the server reports true but the local copy failed,
				// the result becomes false.
				if ( bResult ) {
					if ( !bLocalCopy ) {
						bResult = false;
					}
				}
			} else {
				throw new IOException( "DirectFile.download: Unexpected pdu: " + pdu );
			}
		}
		catch ( Exception ex ) {
			// Every failure, whether JSON, socket or class, is rethrown as an IOException carrying
			// the original class name and message.
			throw new IOException( ex.getClass().getName() + ": " + ex.getMessage() );
		}
		return bResult;
	}
}

/*
 * Answers whether a bucket, or a file in it, exists on the server. The server's apply resolves the
 * bucket through the server cache and checks the file on disk. The client's exist sends one EXIST
 * request over the shared object stream and blocks for the single string reply.
 */
package elvilin.common.directfile;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;

import elvilin.common.Tag;

public class DirectFileExistCmd implements IDirectFileServerCmd {
	DirectFileServer mServer = null;

	public DirectFileExistCmd( DirectFileServer server ) {
		mServer = server;
	}

	public boolean applicable( int nPDU, JSONObject jsonRequest ) {
		return ( nPDU == Protocol.Cmd.EXIST );
	}

	public JSONObject apply( Context context, JSONObject jsonRequest ) {
		JSONObject jsonResponse;
		try {
			String strBucket = jsonRequest.getString( Protocol.Field.BUCKET );
			String strFile = jsonRequest.getString( Protocol.Field.FILE_NAME );

			boolean bResult = false;
			// A known bucket with an empty file name counts as existing, so a bucket on its own
			// can be checked.
			String strPath = mServer.mCache.get( strBucket );
			if ( strPath != null ) {
				bResult = true;
				if ( ( strFile != null ) && ( strFile.length() > 0 ) ) {
					File fd = new File( strPath + "/" + strFile );
					// A name that resolves outside the bucket folder, for example "../x", reports
					// false rather than an error.
					if ( !isInFolder( new File( strPath ), fd ) || !fd.exists() ) {
						bResult = false;
					}
				}
			}

			jsonResponse = new JSONObject();
			jsonResponse.put( Protocol.Field.PDU, Protocol.Cmd.EXIST );
			jsonResponse.put( Protocol.Field.RESULT, bResult );
		}
		catch ( Exception ex ) {
			jsonResponse = ServerCmdUtil.encodeError( "exist", ex );
		}
		return jsonResponse;
	}

	private static boolean isInFolder( File fdFolder, File fd ) throws IOException {
		String strFolder = fdFolder.getCanonicalPath();
		if ( !strFolder.endsWith( File.separator ) ) {
			strFolder += File.separator;
		}
		// The folder is compared with a trailing separator, so only paths below it match.
		return fd.getCanonicalPath().startsWith( strFolder );
	}

	public static boolean exist( DirectFile fd, ObjectInputStream ois, ObjectOutputStream oos, String bucket, String strFile ) throws IOException {
		boolean bResult;
		try {
			JSONObject jsonRequest = new JSONObject();
			jsonRequest.put( Protocol.Field.PDU, Protocol.Cmd.EXIST );
			jsonRequest.put( Protocol.Field.FILE_NAME, strFile );
			jsonRequest.put( Protocol.Field.BUCKET, bucket );
			oos.writeObject( jsonRequest.toString() );
			oos.flush();

			// This blocks until the server replies; any PDU other than EXIST throws.
			Object objectResponse = ois.readObject();
			String strResponse = (String) objectResponse;
			JSONObject jsonResponse = new JSONObject( strResponse );
			Log.i( Tag.TAG, "Response received: '" + jsonResponse.toString() + "'" );
			int pdu = jsonResponse.getInt( Protocol.Field.PDU );
			if ( pdu == Protocol.Cmd.EXIST ) {
				bResult = jsonResponse.getBoolean( Protocol.Field.RESULT );
			} else {
				throw new IOException( "DirectFile.exist: Unexpected pdu: " + pdu );
			}
		}
		catch ( Exception ex ) {
			// Every failure, including a bad reply or a wrong type, is rethrown as an IOException
			// carrying the original class name.
			throw new IOException( ex.getClass().getName() + ": " + ex.getMessage() );
		}
		return bResult;
	}
}

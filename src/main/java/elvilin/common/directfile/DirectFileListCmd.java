package elvilin.common.directfile;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import elvilin.common.Tag;
import elvilin.common.data.IFileCmd;
import elvilin.common.data.IFileIterator;
import elvilin.common.data.MediaStoreIterator;

public class DirectFileListCmd implements IDirectFileServerCmd {

	public boolean applicable( int nPDU, JSONObject jsonRequest ) {
		return ( nPDU == Protocol.Cmd.LIST );
	}

	private class LocalListCmd implements IFileCmd {
		/**
		 * Container for meta data for implementing the list function for server/client operation.
		 *
		 * Important the date (modified) of buckets are the newest of the files containing
		 */
		public class FileInfo {
			String mstrName; //name/path relative the call to list files
			long mlDateMS; //date modified (milliseconds)
			long mlSize; //size of the file in bytes
		}

		private String mstrBucket = null;
		final ArrayList<FileInfo> mFiles = new ArrayList<FileInfo>();

		public LocalListCmd( String strBucket ) {
			mstrBucket = strBucket;
			if ( mstrBucket.endsWith( "/" ) ) {
				mstrBucket = mstrBucket.substring( 0, mstrBucket.length() - 1 );
			}
		}

		public void incrementBucket( String strBucket, long lBytes, long lDateMS ) {
			boolean bFound = false;
			for ( int i = 0; i < mFiles.size(); i++ ) {
				if ( mFiles.get( i ).mstrName.equals( strBucket ) ) {
					FileInfo fi = mFiles.get( i );
					fi.mlSize += lBytes;
					if ( lDateMS > fi.mlDateMS ) {
						fi.mlDateMS = lDateMS;
					}
					bFound = true;
					break;
				}
			}
			if ( !bFound ) {
				FileInfo fi = new FileInfo();
				fi.mstrName = strBucket;
				fi.mlDateMS = lDateMS;
				fi.mlSize = lBytes;
				mFiles.add( fi );
			}
		}

		public boolean doFileCommand( String strBucket, long lDateMS, String strName, long lBytes ) {
			if ( mstrBucket.equals( "" ) ) {
				//list the buckets, summing their sizes and keeping the newest date
				incrementBucket( strBucket, lBytes, lDateMS );
			} else if ( mstrBucket.equals( strBucket ) ) {
				//add the files within the requested bucket
				FileInfo fi = new FileInfo();
				fi.mlDateMS = lDateMS;
				fi.mlSize = lBytes;
				fi.mstrName = strName;
				int nPos = fi.mstrName.lastIndexOf( "/" );
				if ( nPos >= 0 ) {
					fi.mstrName = fi.mstrName.substring( nPos + 1 );
				}
				mFiles.add( fi );
			}
			return true;
		}

	}

	public JSONObject apply( Context context, JSONObject jsonRequest ) {
		JSONObject jsonResponse;
		try {
			String strBucket = jsonRequest.getString( Protocol.Field.BUCKET );
			MediaStoreIterator aiter = new MediaStoreIterator();
			LocalListCmd alistcmd = new LocalListCmd( strBucket );
			aiter.applyCommand( context, IFileIterator.IMAGE, alistcmd, 0 );

			jsonResponse = new JSONObject();
			jsonResponse.put( Protocol.Field.PDU, Protocol.Cmd.LIST );
			JSONArray jsonFiles = new JSONArray();
			for ( int i = 0; i < alistcmd.mFiles.size(); i++ ) {
				JSONObject jsonFile = new JSONObject();
				LocalListCmd.FileInfo fi = alistcmd.mFiles.get( i );
				jsonFile.put( Protocol.Field.FILE_NAME, fi.mstrName ); //skip the bucket name
				jsonFile.put( Protocol.Field.FILE_SIZE, fi.mlSize );
				jsonFile.put( Protocol.Field.FILE_TIME_MS, fi.mlDateMS );
				jsonFiles.put( i, jsonFile );
			}
			jsonResponse.put( Protocol.Field.FILES, jsonFiles );

		}
		catch ( Exception ex ) {
			jsonResponse = ServerCmdUtil.encodeError( "list", ex );
		}
		return jsonResponse;
	}

	/**
	 * Remote list command to the server, returns DirectFile handles
	 * for the entries of the listed bucket.
	 *
	 * The handles will be valid for the address and port of the given file.
	 *
	 * @param fd .
	 * @param ois .
	 * @param oos .
	 * @param bucket .
	 * @return the listed files.
	 * @throws IOException thrown on failure to transmit list command.
	 */
	public static DirectFile[] list( DirectFile fd, ObjectInputStream ois, ObjectOutputStream oos, String bucket ) throws IOException {
		DirectFile[] arrayFiles = null;
		JSONObject jsonRequest = new JSONObject();
		try {
			jsonRequest.put( Protocol.Field.PDU, Protocol.Cmd.LIST );
			jsonRequest.put( Protocol.Field.BUCKET, bucket );
		}
		catch ( JSONException ex ) {
			throw new IOException( "DirectFile.list: bad request: " + ex.getMessage() );
		}
		String strRequest = jsonRequest.toString();
		Log.i( Tag.TAG, "Sending req: '" + strRequest + "'" );
		oos.writeObject( strRequest );
		oos.flush();
		try {
			Object objectResponse = ois.readObject();
			String strResponse = (String) objectResponse;
			JSONObject jsonResponse = new JSONObject( strResponse );
			Log.i( Tag.TAG, "Response received: '" + jsonResponse.toString() + "'" );
			int pdu = jsonResponse.getInt( Protocol.Field.PDU );
			if ( pdu == Protocol.Cmd.LIST ) {
				JSONArray jsonArrayFiles = jsonResponse.getJSONArray( Protocol.Field.FILES );
				arrayFiles = new DirectFile[ jsonArrayFiles.length() ];
				JSONObject jsonFile = new JSONObject();
				for ( int i = 0; i < jsonArrayFiles.length(); i++ ) {
					jsonFile = jsonArrayFiles.getJSONObject( i );
					String strLocalName = jsonFile.getString( Protocol.Field.FILE_NAME );
					long lSizeBytes = jsonFile.getLong( Protocol.Field.FILE_SIZE );
					long lModifiedTimeMS = jsonFile.getLong( Protocol.Field.FILE_TIME_MS );
					arrayFiles[ i ] = new DirectFile( fd.mstrAddress, fd.mnPort, bucket, strLocalName, lSizeBytes, lModifiedTimeMS );
				}
			} else {
				throw new IOException( "DirectFile.list: Unexpected pdu: " + pdu );
			}

		}
		catch ( JSONException ex ) {
			throw new IOException( "DirectFile.list: bad response: " + ex.getMessage() );
		}
		catch ( ClassNotFoundException ex ) {
			throw new IOException( "DirectFile.list: bad object: " + ex.getMessage() );
		}
		return arrayFiles;
	}
}

package elvilin.common.directfile;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.TreeMap;

/**
 * Reference to a file or a bucket (directory) held by a remote DirectFileServer,
 * used in a similar way as java.io.File.
 */

public class DirectFile {
	private TreeMap<String, ProtocolConnection> mMapConnections = new TreeMap<String, ProtocolConnection>();

	protected final String mstrAddress; //address or domain name of the remote host
	protected final int mnPort; //port of the remote server
	private final String mstrBucket; //bucket on the remote server
	private final String mstrName; //name of the file in the bucket

	private long mlSizeBytes; //calculated length of the file-/folder
	private long mlModifiedTimeMS; //time when the file was most recently modified

	private boolean mbDirectory; //flag for indicating if the object refers to a directory or not (file)
	

	/**
	 * Creates the reference from a URL of the form http://host:port/bucket[/name].
	 * A path without a file name refers to a directory (bucket).
	 * 
	 * @param url the qualified file place holder.
	 * @throws IOException
	 * @throws IllegalArgumentException if the URL has no valid port
	 */
	private DirectFile( URL url ) throws IOException, IllegalArgumentException {
		 //first the address and port can be read from the url
		 mstrAddress = url.getHost();
		 mnPort = url.getPort();
		 if ( mnPort <= 0 ) {
			 throw new IllegalArgumentException( "DirectFile: bad port: " + mnPort );
		 }
		 String strBucket = url.getPath();
		 if ( strBucket.startsWith( "/" ) ) {
			 strBucket = strBucket.substring( 1 );
		 }
		 if ( strBucket.endsWith( "/" ) ) {
			 strBucket = strBucket.substring( 0, strBucket.length() - 1 );
		 }
		 int nPos = strBucket.lastIndexOf( "/" );
		 if ( nPos < 1 ) {
			 //paths without a file name are interpreted as directories
			 mstrBucket = strBucket;
			 mstrName = "";
			 mbDirectory = true;
		 } else {
			 mstrName = strBucket.substring( nPos + 1 );
			 mstrBucket = strBucket.substring( 0, nPos );
			 mbDirectory = false;
		 }
	 }

	 /**
	 * Represent a file on a remote server using the following parameters:
	 *
	 * 'address': remote address or domain name targeted
	 * 'port':    service port expected to be used
	 * 'bucket':  folder to be used/read on the remote site
	 * 'name':    name of the file (sub-folder) targeted in the bucket folder
	 *
	 */
	protected DirectFile( String address, int port, String bucket, String strLocalName, long lSizeBytes, long lModifiedTimeMS ) throws IOException {
		//a regular file object is fully qualified, all information is given in the constructor
		mstrAddress = address;
		mnPort = port;
		mstrBucket = bucket;
		mstrName = strLocalName;
		mbDirectory = false;
		mlSizeBytes = lSizeBytes;
		mlModifiedTimeMS = lModifiedTimeMS;
	}

	public DirectFile( String strURL ) throws IOException {
		this( new URL( strURL ) );
	}

	public long length() throws IOException {
		return mlSizeBytes;
	}

	public long getModifiedTimeMS() throws IOException {
		return mlModifiedTimeMS;
	}

	public String getName() {
		return mstrName;
	}

	public String getBucket() {
		return mstrBucket;
	}

	public URL getURL() throws MalformedURLException {
		String strPath = "http://" + mstrAddress + ":" + mnPort + "/";
		if ( mstrBucket.length() > 0 ) {
			strPath += mstrBucket;
			if ( mstrName.length() > 0 ) {
				strPath += "/" + mstrName;
			}
		} else {
			strPath += mstrName; //a bucket listed from the root
		}
		return new URL( strPath );
	}

	public boolean isDirectory() {
		return mbDirectory;
	}

	public DirectFile[] list() throws IllegalArgumentException, IOException {
		if ( !mbDirectory ) {
			throw new IllegalArgumentException( "DirectFile: trying to list contents of non-directory" );
		}
		DirectFile[] arrFD = null;
		ProtocolConnection pcon = getProtocolConnection( mstrAddress, mnPort );
		arrFD = pcon.list( mstrBucket );
		return arrFD;
	}

	public boolean exist() throws IOException {
		boolean bExist = true;
		if ( mlSizeBytes <= 0 && mlModifiedTimeMS <= 0 ) {
			ProtocolConnection pcon = getProtocolConnection( mstrAddress, mnPort );
			bExist = pcon.exists( mstrBucket, mstrName );
		}
		return bExist;
	}

	/**
	 * Closes the connections that this reference opened to its server.
	 */
	public void close() throws IOException {
		for ( ProtocolConnection pc : mMapConnections.values() ) {
			pc.mSocket.close();
		}
		mMapConnections.clear();
	}

	ProtocolConnection getProtocolConnection( String strAddress, int nPort ) throws UnknownHostException, IOException {
		ProtocolConnection pc = null;
		String strCid = strAddress + ":" + nPort;
		if ( mMapConnections.containsKey( strCid ) ) {
			pc = mMapConnections.get( strCid );
		} else {
			InetAddress inetAddress = InetAddress.getByName( strAddress );
			Socket socket = new Socket( inetAddress, nPort );
			pc = new ProtocolConnection( socket );
			mMapConnections.put( strCid, pc );
		}
		return pc;
	}

	private class ProtocolConnection {
		private final Socket mSocket;
		private final ObjectOutputStream mOOS;
		private final ObjectInputStream mOIS;

		protected ProtocolConnection( Socket socket ) throws IOException {
			mSocket = socket;
			mOOS = new ObjectOutputStream( mSocket.getOutputStream() );
			mOIS = new ObjectInputStream( mSocket.getInputStream() );
		}

		protected DirectFile[] list( String strBucket ) throws IOException {
			return DirectFileListCmd.list( DirectFile.this, mOIS, mOOS, strBucket );
		}

		protected boolean exists( String strBucket, String strFile ) throws IOException {
			return DirectFileExistCmd.exist( DirectFile.this, mOIS, mOOS, strBucket, strFile );
		}
	}
}

package elvilin.common.directfile;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import elvilin.common.Tag;
import elvilin.common.data.IFileIterator;
import elvilin.common.data.MediaStoreIterator;
import elvilin.common.util.WiFiUtilities;

public class DirectFileServer {
	protected ArrayList<Remote> mRemotes = null;
	protected DirectFileServerCache.Cache mCache = null;
	private Task mTask = null;

	private final IDirectFileServerCmd[] commands = { //the first applicable command handles the request:
			new DirectFileListCmd(),
			new DirectFileExistCmd( this ),
			new DirectFileDownloadCmd( this),
			new DirectFileUnknownCmd(),
	};

	static String getIPString(int nIP) {
		String strIP;
		int nPart = 0;
		nPart |= ( ( nIP >> 0 ) & 0xff );
		strIP = "" + nPart;
		nPart = 0;
		nPart |= ( ( nIP >> 8 ) & 0xff );
		strIP = strIP + "." + nPart;
		nPart = 0;
		nPart |= ( ( nIP >> 16 ) & 0xff );
		strIP = strIP + "." + nPart;
		nPart = 0;
		nPart |= ( ( nIP >> 24 ) & 0xff );
		strIP = strIP + "." + nPart;

		return strIP;
	}

	/**
	 * Starts the server in a background task: registers the local node on the registry
	 * and serves requests from remote clients.
	 */
	public void start(Context context, IIntentFactory intentFactory) {
		Params task_params = new Params();
		task_params.mContext = context;
		task_params.mIntentFactory = intentFactory;
		mTask = new Task();
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task_params); //runs until stopped, so not on the shared serial executor
	}

	/**
	 * Stops the server: ends its accept loop and closes its listening socket.
	 */
	public void stop() {
		mTask.cancel( false );
		try {
			if ( mTask.mServerSocket != null ) {
				mTask.mServerSocket.close(); //wakes the accept loop, which then ends
			}
		}
		catch ( IOException ex ) {
			Log.e( Tag.TAG, "DirectFile:DirectFileServer: Failed to close server socket", ex );
		}
	}

	public class Params {
		public Context mContext;
		public IIntentFactory mIntentFactory;
		public boolean mbLogVerbose;
	}

	class Progress {
	}

	class Result {
	}

	/**
	 * Background task that accepts client connections and answers their requests.
	 * On each accept timeout the node re-registers on the registry and refreshes the bucket cache.
	 */
	private class Task extends AsyncTask<DirectFileServer.Params, DirectFileServer.Progress, DirectFileServer.Result> {
		private IIntentFactory mIntentFactory;
		private String mstrLocalIP;
		private int mnPort = 0; //free port on the localhost where server socket is located
		private int mnId = 0; //assigned id for registry of the local node (ip/port address)
		private boolean mbLogVerbose = false;
		private ServerSocket mServerSocket;

		@Override
		protected DirectFileServer.Result doInBackground(DirectFileServer.Params... params) {
			mIntentFactory = params[0].mIntentFactory;
			mbLogVerbose = params[0].mbLogVerbose;
			getLocalIP( params[ 0 ].mContext ); //figure out currently selected ip number
			establishSocket();

			registerOnServer(params[0].mContext, mstrLocalIP, mnPort);
			updateBucketCache( params[ 0 ].mContext );
			while ( mServerSocket != null && !isCancelled() ) {
				try {
					Socket socket = null;
					mServerSocket.setSoTimeout(600000);
					do {
						try {
							socket = mServerSocket.accept();
						}
						catch ( InterruptedIOException ex ) {
							//periodic re-registration on the registry
							registerOnServer( params[ 0 ].mContext, mstrLocalIP, mnPort );
							updateBucketCache( params[ 0 ].mContext );
						}
					} while ( socket == null );
					final Socket session = socket;
					final Context context = params[ 0 ].mContext;
					new Thread() { //each client is answered on its own thread while the accept loop goes on
						@Override
						public void run() {
							serve( context, session );
						}
					}.start();
				}
				catch ( Exception ex ) {
					Log.e( Tag.TAG, "Session failure", ex );
				}
			}
			params[ 0 ].mContext.sendBroadcast( mIntentFactory.mkClosedIntent() );
			return null;
		}

		//answers the requests of one client until it goes away
		private void serve( Context context, Socket socket ) {
			try {
				ObjectInputStream ois = new ObjectInputStream( socket.getInputStream() ) {
					@Override
					protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException {
						//requests are strings, which are read without a class: no other object is built from a client's bytes
						throw new InvalidClassException( desc.getName(), "not a request" );
					}
				};
				ObjectOutputStream oos = new ObjectOutputStream( socket.getOutputStream() );
				while ( socket.isConnected() ) {
					Object objectRequest = ois.readObject();
					String strRequest = (String) objectRequest;
					JSONObject jsonRequest = new JSONObject( strRequest );
					Log.i( Tag.TAG, "DirectFileServer: received PDU: '" + jsonRequest.toString() + "'" );
					int nPDU = jsonRequest.getInt( Protocol.Field.PDU );

					JSONObject jsonResponse = null;
					for ( int i = 0; i < commands.length; i++ ) {
						if ( commands[ i ].applicable( nPDU, jsonRequest ) ) {
							jsonResponse = commands[ i ].apply( context, jsonRequest );
							break;
						}
					}
					oos.writeObject( jsonResponse.toString() );
					oos.flush();
				}
			}
			catch ( Exception ex ) {
				Log.e( Tag.TAG, "Session failure", ex );
			}
			finally {
				try {
					socket.close();
				}
				catch ( IOException ex ) {
					Log.e( Tag.TAG, "Session failure", ex );
				}
			}
		}

		private void updateBucketCache( Context context ) {
			//discover / update info about the buckets (folder names presently used)
			if ( mCache == null ) {
				mCache = new DirectFileServerCache.Cache();
			}
			DirectFileServerCache.LocalListCmd listcmd = new DirectFileServerCache.LocalListCmd( mCache );
			MediaStoreIterator aiter = new MediaStoreIterator();
			aiter.applyCommand( context, IFileIterator.IMAGE, listcmd, 0 );
		}

		private void getLocalIP( Context context ) {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcpInfo = wm.getDhcpInfo();
			int nIPaddr = dhcpInfo.ipAddress;
			mstrLocalIP = getIPString( nIPaddr );
		}

		private void establishSocket() {
			//port 0 = any free port chosen by the system
			try {
				mServerSocket = new ServerSocket( 0, 1 );
				mnPort = mServerSocket.getLocalPort();
			}
			catch ( Exception ex ) {
				mnPort = 0;
				mServerSocket = null;
				Log.e( Tag.TAG, "DirectFile:DirectFileServer: Failed to create server socket", ex );
			}
		}

		private void registerOnServer( Context context, String strLocalIP, int nLocalPort ) {
			String model = Build.MODEL;
			String strBrandModel = Build.MANUFACTURER + " " + model;
			String strSSID = WiFiUtilities.getCurrentWiFiNetwork( context );

			if ( mbLogVerbose ) {
				Log.i( Tag.TAG, "TODO:" );
				Log.i( Tag.TAG, "registering on server - local IP:   " + strLocalIP );
				Log.i( Tag.TAG, "                      - local port: " + nLocalPort );
				Log.i( Tag.TAG, "                      - brand/model: " + strBrandModel );
				Log.i( Tag.TAG, "                      - local ID: " + mnId );
				Log.i( Tag.TAG, "                      - ssid: " + strSSID );
			}

			try {
				URL url = new URL(
						"http://registry.example/direct/registry.php?id=" + mnId
						+ "&ip=" + strLocalIP
						+ "&port=" + nLocalPort
						+ "&ssid=" + URLEncoder.encode( strSSID )
						+ "&model=" + URLEncoder.encode( strBrandModel )
					);

				Log.i( Tag.TAG, url.toString() );

				URLConnection uc = url.openConnection();

				BufferedReader br = new BufferedReader( new InputStreamReader ( uc.getInputStream() ) );
				String line;
				while ( true ) {
					line = br.readLine();
					if ( line == null ) {
						break;
					}
					//ID {NNN} assigns the id of the local node
					if ( line.startsWith( "ID ") ) {
						String strIdNumber = line.substring( 3 );
						try {
							mnId = Integer.parseInt( strIdNumber );
							Log.i( Tag.TAG, "Server assigned ID: " + mnId );
						}
						catch ( NumberFormatException e ) {
							Log.e( Tag.TAG, "Failed to assign ID from " + line );
						}
					}

					//LIST, followed by one JSON line per remote server and terminated by END
					if ( line.startsWith( "LIST" ) ) {
						mRemotes = new ArrayList<Remote>();
						boolean bContinue = true;
						while ( bContinue ) {
							line = br.readLine(); //next json should be one line here
							if ( ( line != null ) && !line.startsWith( "END" ) ) {
								try {
									JSONObject json = new JSONObject( line );
									Log.i( Tag.TAG, "listed: " + json.toString() );
									Remote remoteServer = new Remote();
									remoteServer.mstrAddress = json.getString( "ip" );
									remoteServer.mnPort = json.getInt( "port" );
									remoteServer.mstrModel = json.getString( "model" );
									remoteServer.mbSelf = ( ( remoteServer.mnPort == nLocalPort ) && ( remoteServer.mstrAddress.equals( strLocalIP ) ) );
									mRemotes.add( remoteServer );
								} catch ( JSONException ex ) {
									Log.e( Tag.TAG, "Failed to read server response", ex );
									bContinue = false;
								}
							} else {
								bContinue = false;
							}
						}
						context.sendBroadcast( mIntentFactory.mkUpdateIntent( mRemotes ) );
					}

					//OK (or the end of the reply) ends the response of the registry
					if ( ( line == null ) || line.startsWith( "OK" ) ) {
						break;
					}

					if ( line.startsWith( "ERROR" ) ) {
						Log.e( Tag.TAG, "Server response: " + line );
					}

				} //scan lines of the response
				br.close();
			} catch ( Exception ex ) {
				//registration failures are ignored
			} //try box
		}

	}

	public class Remote {
		String mstrAddress;
		int mnPort;
		String mstrModel;
		boolean mbSelf;
	}

	public interface IIntentFactory {
		public Intent mkUpdateIntent( ArrayList<DirectFileServer.Remote> remotes );
		public Intent mkClosedIntent();
	}



}

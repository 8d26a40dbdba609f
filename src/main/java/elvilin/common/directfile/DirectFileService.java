/*
 * Runs a DirectFileServer for as long as this Android service exists. onCreate starts the server
 * and gives it a factory that builds its CLOSED and UPDATE intents, and onDestroy stops it.
 * Clients in the same process bind to reach the service instance through LocalBinder.
 */
package elvilin.common.directfile;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;

public class DirectFileService extends Service {

    private final IBinder mBinder = new elvilin.common.directfile.DirectFileService.LocalBinder();
    private final DirectFileServer mServer = new DirectFileServer();
	
    @Override
    public void onCreate() {
		super.onCreate();
		
		// The service passes itself as the context, and the factory is a non-static inner class
		// tied to this instance.
		mServer.start(this, new IntentFactory());
    }

    @Override
    public void onDestroy() {
		mServer.stop();
    }

    public class LocalBinder extends Binder {
    	elvilin.common.directfile.DirectFileService getService() {
            return elvilin.common.directfile.DirectFileService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

	private class IntentFactory implements DirectFileServer.IIntentFactory
	{
		@Override
		public Intent mkClosedIntent() {
			return new Intent("com.elvilin.directfile.CLOSED");
		}
		
		@Override
		public Intent mkUpdateIntent(ArrayList<DirectFileServer.Remote> mvecFoundRemote) {
	        Intent intent = new Intent("com.elvilin.directfile.UPDATE");
	        int[] mvecPort = new int[mvecFoundRemote.size()];
	        String[] mvecAddress = new String[mvecFoundRemote.size()];
	        String[] mvecModel = new String[mvecFoundRemote.size()];
	        for(int i = 0; i < mvecFoundRemote.size(); i++)
	        {
	        	DirectFileServer.Remote tmp = mvecFoundRemote.get(i);
	        	mvecPort[i] = tmp.mnPort;
	        	mvecAddress[i] = tmp.mstrAddress;
	        	mvecModel[i] = tmp.mstrModel;
	        }
	        intent.putExtra("addresses", mvecAddress);
	        intent.putExtra("ports", mvecPort);
	        intent.putExtra("models", mvecModel);
			return intent;
		}
		
	}

}

/*
 * Builds protocol error replies: a JSON object whose pdu is ERROR and whose error field holds a
 * message that is also logged.
 */
package elvilin.common.directfile;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import elvilin.common.Tag;

public class ServerCmdUtil
{
	public static JSONObject encodeError(String strSource, Exception e)
	{
		JSONObject responseObject = new JSONObject();
		try {
			responseObject.put(Protocol.Field.PDU, Protocol.Cmd.ERROR);
			// The source is joined straight to the class name with no separator, e.g. "default"
			// gives "DirectFileServer: defaultjava.lang.RuntimeException:...".
			String strError = "DirectFileServer: " + strSource + e.getClass().getName() + ":" + e.getMessage();
			responseObject.put(Protocol.Field.ERROR, strError);

			Log.e(Tag.TAG, strError, e);
		} catch (JSONException e2) {
			Log.e(Tag.TAG, "DirectFileServer: encodeError: Error encoding error",e2);
		}
		return responseObject;
	}
}

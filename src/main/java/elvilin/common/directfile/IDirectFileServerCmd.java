/*
 * Command handler contract: applicable tests a command and request, and apply builds the JSON
 * reply.
 */
package elvilin.common.directfile;

import android.content.Context;

import org.json.JSONObject;

public interface IDirectFileServerCmd
{
	public boolean applicable(int cmd, JSONObject request);
	public JSONObject apply(Context context, JSONObject request);
}

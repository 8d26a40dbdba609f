/*
 * Fallback command handler that accepts every request and answers it with an error response.
 */
package elvilin.common.directfile;

import android.content.Context;

import org.json.JSONObject;

public class DirectFileUnknownCmd implements IDirectFileServerCmd {

	@Override
	public boolean applicable(int cmd, JSONObject request) {
		// Matches any command number, so it can serve as a catch-all.
		return true;
	}

	@Override
	public JSONObject apply(Context context, JSONObject request) {
		// The error text embeds the whole request JSON.
		return ServerCmdUtil.encodeError("default", new RuntimeException("Unknown request (" + request.toString() + ")"));
	}

}

/*
 * Receives the outcome of a status request: the parsed values by view id, or the error.
 */
package me.dsa.tl_mr3020.rc;

import java.util.HashMap;

public interface RemoteControlParsedResponseHandler {
	public void finishRequestWithData(HashMap<Integer, Object> data);
	public void finishRequestWithError(Exception error);
}

/*
 * Callback pair: onSuccess receives the response body; onError receives the failure.
 */
package me.dsa.tl_mr3020.http;

public interface HttpURLConnectionHandler {
	public void onSuccess(String response);
	public void onError(Exception error);
}

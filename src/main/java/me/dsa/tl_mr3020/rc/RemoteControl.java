/*
 * Talks to the router's web pages through Client: it reads the status page and turns its modem
 * values into display strings keyed by view id, and it sends reboot and modem connect or
 * disconnect requests. Status results go to a RemoteControlParsedResponseHandler, and a page that
 * fails to parse is reported through the same error call as a failed request. The other requests
 * hand the caller's handler straight to Client. The context serves both for getting the Client and
 * for the string resources.
 */
package me.dsa.tl_mr3020.rc;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.dsa.tl_mr3020.R;
import me.dsa.tl_mr3020.http.Client;
import me.dsa.tl_mr3020.http.HttpURLConnectionHandler;

// TL-MR3020 web interface: the status page keeps the 3G modem's values in a JavaScript array
public class RemoteControl {
	/**
	 * Indexed by the code the page gives, so code 3 picks modem_mode_3g; a code out of range
	 * throws inside parseStatus and so reaches the handler as an error.
	 */
	private static final int[] MODES = {R.string.modem_mode_none, R.string.modem_mode_undefined,
			R.string.modem_mode_2g, R.string.modem_mode_3g};
	private static final int[] STATES = {R.string.modem_state_unplugged, R.string.modem_state_identifying,
			R.string.modem_state_identifyed};
	private static final int[] CONNECTION_STATES = {R.string.modem_connection_state_disconnected,
			R.string.modem_connection_state_connecting, R.string.modem_connection_state_connected};
	/**
	 * The lazy match stops at the first closing parenthesis followed by a semicolon, so group 1
	 * holds only the array's entries.
	 */
	private static final Pattern WAN_3G_PARA = Pattern.compile("var wan3GPara = new Array\\((.*?)\\);");

	private Context context;

	RemoteControl(Context context) {
		this.context = context;
	}

	public void startRequestStatus(final RemoteControlParsedResponseHandler handler) {
		Client.getClient(context).get("/userRpm/StatusRpm.htm", new HttpURLConnectionHandler() {
			@Override
			public void onSuccess(String response) {
				HashMap<Integer, Object> data;
				// Any parse failure, whether a missing array, a number that won't parse or a bad
				// index, ends as finishRequestWithError, never as partial data.
				try {
					data = parseStatus(response);
				} catch (Exception e) {
					handler.finishRequestWithError(e);
					return;
				}
				handler.finishRequestWithData(data);
			}

			@Override
			public void onError(Exception error) {
				handler.finishRequestWithError(error);
			}
		});
	}

	private HashMap<Integer, Object> parseStatus(String html) throws Exception {
		Matcher m = WAN_3G_PARA.matcher(html);
		if (!m.find()) {
			throw new Exception("Unknown status page");
		}
		// mode, modem state, connection state, signal level, DNS server
		String[] values = m.group(1).replace("\"", "").trim().split("\\s*,\\s*");
		Resources res = context.getResources();
		HashMap<Integer, Object> data = new HashMap<Integer, Object>();
		data.put(R.id.modem_mode, res.getString(MODES[Integer.parseInt(values[0])]));
		data.put(R.id.modem_state, res.getString(STATES[Integer.parseInt(values[1])]));
		data.put(R.id.modem_connection_state, res.getString(CONNECTION_STATES[Integer.parseInt(values[2])]));
		// The signal level goes into the map as an Integer rather than a display string.
		data.put(R.id.modem_signal_level, Integer.valueOf(values[3]));
		data.put(R.id.modem_dns_server1, values[4]);
		return data;
	}

	public void rebootRouter(HttpURLConnectionHandler handler) {
		Client.getClient(context).get("/userRpm/SysRebootRpm.htm?Reboot=Reboot", handler);
	}

	public void connectModem(boolean connect, HttpURLConnectionHandler handler) {
		Client.getClient(context).get(connect ? "/userRpm/StatusRpm.htm?Connect=Connect&wan=1"
				: "/userRpm/StatusRpm.htm?Disconnect=Disconnect&wan=1", handler);
	}

	public void cancelRequest() {
		Client.getClient(context).cancelAll();
	}
}

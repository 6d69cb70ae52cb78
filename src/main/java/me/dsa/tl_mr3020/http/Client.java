/*
 * Sends GET or POST requests with basic authentication to the router, running each one as its own
 * AsyncTask. The body or an error goes to an HttpURLConnectionHandler on the UI thread. getClient
 * reloads host and credentials from preferences on every call and returns one shared instance.
 * Pending requests stay in tasks until they finish or are cancelled. Before connecting, each
 * request checks for an active network and for a router reply within one second.
 */
package me.dsa.tl_mr3020.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.dsa.tl_mr3020.Prefs;
import me.dsa.tl_mr3020.R;
import me.dsa.tl_mr3020.RouterApplication;

public class Client {
	/**
	 * POST differs from GET only by enabling output on the connection; no body is written.
	 */
	private static final int GET = 0;
	private static final int POST = 1;
	private static Client singleton = null;    
	/**
	 * These are shared by all requests. The host is fixed into a Request's URL when it is built,
	 * but login and password are read when it runs.
	 */
	private static String host;
	private static String login;
	private static String password;
	
	private static String getRouterAddress() {
		return host;
	}

	private static String getHostUrl() {
		return "http://" + getRouterAddress();
	}

	private static String getRootUrl() {
		return getHostUrl() + "/";
	}
	
	private static String getRouterLogin() {
		return login;
	}

	private static String getRouterPassword() {
		return password;
	}
	
	public static Client getClient(Context context) {
		SharedPreferences sharedPrefs = Prefs.p();
		String host = sharedPrefs.getString("router_host", "192.168.0.254");
		String login = sharedPrefs.getString("router_login", "admin");
		String password = sharedPrefs.getString("router_password", "admin");
		if (host != null)
			Client.host = host;
		if (host != null)
			Client.login = login;
		if (host != null)
			Client.password = password;
		// The instance is created lazily on the first call; later calls reuse it with the
		// refreshed static settings.
		if (singleton == null) {
			singleton = new Client();
		}
		return singleton;
	}
	
	List<Request> tasks = new ArrayList<Request>();

	private Client() {
	}
	
	/**
	 * The Request is returned as an opaque Object handle for cancelRequest.
	 */
	private Object send(int method, String url, HttpURLConnectionHandler handler) {
		Request r = new Request(method, url, handler);
		tasks.add(r);
		r.execute();
		return r;
	}

	public Object get(String url, HttpURLConnectionHandler handler) {
		return send(GET, url, handler);
	}

	public Object post(String url, HttpURLConnectionHandler handler) {
		return send(POST, url, handler);
	}

	/**
	 * Handles that did not come from this client, or that have already finished, are ignored.
	 */
	public void cancelRequest(Object request) {
		if (request instanceof Request) {
			int i = this.tasks.indexOf(request);
			if (i >= 0) {
				((Request)request).cancel(true);
				this.tasks.remove(i);
			}
		}		
	}
	
	public void cancelAll() {
		for (Request request : this.tasks) {
			request.cancel(true);
		}
		// Clearing after the loop avoids a ConcurrentModificationException from removing entries
		// during the iteration.
		this.tasks.clear();
	}

	private class Request extends AsyncTask<Void, Void, String> {
		private HttpURLConnectionHandler handler;
		private int method;
		private String url;
		private Exception error = null;

		public Request(int method, String url, HttpURLConnectionHandler handler) {
			this.method = method;
			this.url = getHostUrl() + url;
			this.handler = handler;
		}

		@Override
		protected String doInBackground(Void... params) {

			StringBuilder html = null;
			BufferedReader reader = null;
			HttpURLConnection con = null;

			try {
				boolean isConnected = false;
				ConnectivityManager cm = (ConnectivityManager) RouterApplication.getAppContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
					isConnected = true;
				
				if (!isConnected) {
					// Returning null with error set sends this failure to onError.
					this.error = new Exception(RouterApplication.getAppContext().getResources().getString(R.string.no_network_connection));
					return null;
				}
				// The timeout is 1000 ms. NotReachableException is caught below and handed to the
				// handler.
				if (!InetAddress.getByName(getRouterAddress()).isReachable(1000))
					throw new NotReachableException("Router is not Reachable");

				String userPassword = getRouterLogin() + ":" + getRouterPassword();
				con = (HttpURLConnection) (new URL(url)).openConnection();
				con.setUseCaches(false);
				if (method == POST) {
					con.setDoOutput(true);
				}
				// The header holds "login:password" encoded in Base64 without line breaks.
				con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(userPassword.getBytes(), Base64.NO_WRAP));
				con.setRequestProperty("Referer", getRootUrl());
				// A status of 400 or above becomes a FileNotFoundException, which the catch
				// rewrites as "HTTP error: <code>".
				if (con.getResponseCode() >= 400)
					throw new FileNotFoundException(url);
				InputStream is = con.getInputStream();
				reader = new BufferedReader(new InputStreamReader(is));
				// available() only sets the initial capacity.
				html = new StringBuilder(is.available());
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Lines are joined with no separator, so the body ends up on a single line.
					html.append(line.replace("\n", "").replace("\r", ""));
				}
			}
			catch (Exception e) {
				// HTTP error statuses surface as FileNotFoundException from getInputStream
				if (e instanceof FileNotFoundException) {
					try {
						e = new Exception("HTTP error: " + con.getResponseCode());
					} catch (IOException ee) {
						e = new Exception("Unknown HTTP error / " + ee.getMessage());
					}
				}
				this.error = e;
				// A null result sends onPostExecute down the error path.
				html = null;
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {					}
				}
			}
			return (html != null) ? html.toString() : null;
		}

		@Override
		protected void onPostExecute(String html) {
			// This runs on the UI thread and drops the finished request, so tasks holds only
			// pending work.
			tasks.remove(this);
			if (html == null) {
				this.handler.onError(this.error);
			}
			else {
				this.handler.onSuccess(html);
			}
		}
	}
}

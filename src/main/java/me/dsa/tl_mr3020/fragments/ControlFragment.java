/*
 * Control tab. Three buttons send router commands through RemoteControlManager's remote control:
 * reboot, connect modem and disconnect modem. Each shows a success message or the error message in
 * a long toast. A toggle saves the service on/off state in Prefs and starts or stops
 * RouterService. All listeners are attached in onResume, so they are set again on every resume,
 * once the layout from onCreateView exists.
 */
package me.dsa.tl_mr3020.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import me.dsa.tl_mr3020.Prefs;
import me.dsa.tl_mr3020.R;
import me.dsa.tl_mr3020.RouterService;
import me.dsa.tl_mr3020.http.HttpURLConnectionHandler;
import me.dsa.tl_mr3020.rc.RemoteControlManager;

public class ControlFragment extends AbstractRouterFragment {

	public ControlFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.tab_control, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		Button b = (Button)this.getView().findViewById(R.id.button_reboot_router);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The handler runs after the request completes and takes its toast context from
				// the clicked view.
				RemoteControlManager.getRemoteControl(getActivity()).rebootRouter(new HttpURLConnectionHandler() {
					@Override
					public void onSuccess(String response) {
						Toast.makeText(v.getContext(), R.string.modem_rebooted, Toast.LENGTH_LONG).show();
					}
					
					@Override
					public void onError(Exception error) {
						Toast.makeText(v.getContext(), error.getMessage(), Toast.LENGTH_LONG).show();						
					}
				});
			}
		});
		
		Button b1 = (Button)this.getView().findViewById(R.id.button_connect_modem);
		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// true requests a connection; the same call with false below disconnects.
				RemoteControlManager.getRemoteControl(getActivity()).connectModem(true, new HttpURLConnectionHandler() {
					@Override
					public void onSuccess(String response) {
						Toast.makeText(v.getContext(), R.string.modem_connected, Toast.LENGTH_LONG).show();
					}
					
					@Override
					public void onError(Exception error) {
						Toast.makeText(v.getContext(), error.getMessage(), Toast.LENGTH_LONG).show();						
					}
				});
			}
		});

		Button b2 = (Button)this.getView().findViewById(R.id.button_disconnect_modem);
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RemoteControlManager.getRemoteControl(getActivity()).connectModem(false, new HttpURLConnectionHandler() {
					@Override
					public void onSuccess(String response) {
						Toast.makeText(v.getContext(), R.string.modem_disconnected, Toast.LENGTH_LONG).show();
					}
					
					@Override
					public void onError(Exception error) {
						Toast.makeText(v.getContext(), error.getMessage(), Toast.LENGTH_LONG).show();						
					}
				});
			}
		});
		
		// A stored status of 1 means the service is on; any other value shows the toggle
		// unchecked.
		long pos = Prefs.getServiceStatus();
		ToggleButton tb = (ToggleButton) this.getView().findViewById(R.id.button_service_switch);
		// The state is set before the listener is attached, so restoring it does not fire the
		// listener or send a start or stop to the service.
		tb.setChecked(pos == 1);
		tb.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
		    @Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	// The status is saved first, so the next resume restores the toggle to this
		    	// position.
		    	Prefs.setServiceStatus(isChecked?1:0);
		    	Intent service_intent = new Intent(getActivity(), RouterService.class);
		    	// The action tells the service what to do. For example, checking the toggle stores
		    	// 1 and sends ACTION_START.
		    	service_intent.setAction(isChecked?RouterService.ACTION_START:RouterService.ACTION_STOP);
				getActivity().startService(service_intent);
		    }
		});
	}		
}

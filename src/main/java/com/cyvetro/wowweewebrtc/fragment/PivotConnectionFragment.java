/*
 * Lists the Bluetooth robots that BlueToothDeviceHelper holds as rows of a linear layout, and lets
 * the user connect or disconnect one by tapping its row. _onCreateView binds the views, sets the
 * Bluetooth-off hint, builds the rows through refreshDeviceList and then starts a scan. A row
 * shows a tick when its device's Bluetooth address is in the helper's connected list. A tap
 * toggles that device, leaves at most the tapped row ticked and closes the page with a back press.
 */
package com.cyvetro.wowweewebrtc.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvetro.bluetoothrobotcontrollib.rovio.RovioRobot;
import com.cyvetro.util.ViewUtility;
import com.cyvetro.wowweewebrtc.CoreActivity;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.rovio.BlueToothDeviceHelper;

import java.util.Hashtable;
import java.util.List;

public class PivotConnectionFragment extends BaseFragment {
	/**
	 * Maps each listed device to its row so that a click can reach every row's tick. It is cleared
	 * and refilled on each refresh, together with the layout's children.
	 */
	private Hashtable<RovioRobot, View> deviceViewMap = new Hashtable<RovioRobot, View>();
	private LinearLayout deviceListLinearLayout;
	private TextView titleTextView;
	private View noBtHintView;
	private View noDeviceHintView;
	
	public PivotConnectionFragment() {
		super(R.layout.fragment_pivot_connection);
	}

	@Override
	public void _onCreateView(View view) {
		((CoreActivity)context).setupTitleAndBackground(CoreActivity.TITLE_MODE.PIVOT_CONNECT);

		View closeButton = view.findViewById(R.id.btn_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	((Activity)context).onBackPressed();
            }
        });

		titleTextView = (TextView) view.findViewById(R.id.txt_pivot_title);
		deviceListLinearLayout = (LinearLayout)view.findViewById(R.id.layout_pivot_list);
		noDeviceHintView = view.findViewById(R.id.txt_no_pivot_hint);
		noBtHintView = view.findViewById(R.id.txt_no_bt_hint);

		// runOnUiThread runs the action at once when already on the UI thread and posts it
		// otherwise. Any exception is swallowed so that the list is still built. With no Bluetooth
		// adapter, the hint keeps the visibility set in the layout.
		try {			
			// show/hide bluetooth error hint
			((Activity)context).runOnUiThread(new Runnable(){
				@Override
				public void run() {				
					BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					if (mBluetoothAdapter != null){
						if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
					    	noBtHintView.setVisibility(View.INVISIBLE);
						}
						else{
							noBtHintView.setVisibility(View.VISIBLE);
						}
					}    
				}} );
		}
		catch (Exception e){
			
		}

		// Rows come from the devices the helper already holds, before scanning begins.
		refreshDeviceList();

		// start scanning for new device
		BlueToothDeviceHelper.getInstance().startScanningForRovio();
	}

	public void refreshDeviceList(){
		List<RovioRobot> deviceList = BlueToothDeviceHelper.getInstance().getDeviceList();
		// Clearing both the map and the layout first lets this be called again without duplicating
		// rows.
		deviceViewMap.clear();
		deviceListLinearLayout.removeAllViews();
		
		if (deviceList.size() > 0){
			titleTextView.setText(R.string.bt_select_pivot);

			for (int i=0; i < deviceList.size(); i++){
				final RovioRobot device = deviceList.get(i);
				final int deviceIndex = i;	// for callback variable passing
	
				final View childView = ViewUtility.createView(context, R.layout.list_row_pivot_device);
				deviceViewMap.put(device, childView);
	
				deviceListLinearLayout.addView(childView);
				final View selectedImageView = childView.findViewById(R.id.btn_selected);
				// The tick starts hidden and is shown below only when a connected device has the
				// same Bluetooth address.
				selectedImageView.setVisibility(View.GONE);
				
				// show tick if already connected
				for (RovioRobot connectedDevice : BlueToothDeviceHelper.getInstance().getConnectedList()){
					if (connectedDevice.getBluetoothDevice().getAddress().equals(device.getBluetoothDevice().getAddress())){
						selectedImageView.setVisibility(View.VISIBLE);
						break;
					}
				}
	
				Button button = (Button)childView.findViewById(R.id.btn_pivot_device);
				button.setText(device.getName());
				button.setTextSize(16);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {	
						boolean isShowTick = false;
						boolean isDeviceConnected = false;
						
						// disconnect device if selected
						for (RovioRobot connectedDevice : BlueToothDeviceHelper.getInstance().getConnectedList()){
							if (connectedDevice.getBluetoothDevice().getAddress().equals(device.getBluetoothDevice().getAddress())){
								device.setConnected(false);
								// The helper is addressed by deviceIndex, the position in the list
								// read at refresh time, so the helper's list order must still
								// match when the row is clicked.
								BlueToothDeviceHelper.getInstance().disconnectRovio(deviceIndex);
								isShowTick = false;
								isDeviceConnected = true;
								break;
							}
						}

						// not connected, try connect the new selected device
						if (!isDeviceConnected){
							BlueToothDeviceHelper.getInstance().selectRovio(deviceIndex);
							device.setConnected(true);
							isShowTick = true;
						}

						// Identity (==) picks the tapped row and every other row loses its tick.
						// After a connect exactly one row is ticked; after a disconnect none is.
						for (RovioRobot rr : deviceViewMap.keySet()){
							if (rr == device){
								if (isShowTick)
									deviceViewMap.get(rr).findViewById(R.id.btn_selected).setVisibility(View.VISIBLE);
								else
									deviceViewMap.get(rr).findViewById(R.id.btn_selected).setVisibility(View.GONE);
							}
							else{
								// hide tick for other devices
								deviceViewMap.get(rr).findViewById(R.id.btn_selected).setVisibility(View.GONE);
							}
						}

						// pop the latest page
						((Activity)context).onBackPressed();
					}
				});			
			}
			
			noDeviceHintView.setVisibility(View.GONE);
		}
		else{
			// With an empty list the title switches to the no-device text, the hint becomes
			// visible, and a single row offers the store button.
			titleTextView.setText(R.string.bt_no_pivot);
			
			// show no-device message and button
			final View childView = ViewUtility.createView(context, R.layout.list_row_no_device);
			View getPivotButton = childView.findViewById(R.id.btn_get_pivot);
			getPivotButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the store page in whatever app handles ACTION_VIEW for the link.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("http://store.example/?utm_source=app&utm_medium=getpivot&utm_campaign=visit"));
					context.startActivity(i);					
				}
			});
			deviceListLinearLayout.addView(childView);
			
			noDeviceHintView.setVisibility(View.VISIBLE);
		}
	}
}

/*
 * Builds the settings screen from its inflated view. It ties the auto-login checkbox to the stored
 * "auto_login" preference and to the LoginTransaction singleton, and it opens the device-info and
 * user-profile screens in the login content container. It shows the app version and wires the
 * logout and close buttons. Device settings are enabled only when the selected Rovio's Bluetooth
 * address matches a connected robot, which setEnableDeviceSetting applies to the label and button
 * fields.
 */
package com.cyvetro.wowweewebrtc.fragment;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cyvetro.bluetoothrobotcontrollib.rovio.RovioRobot;
import com.cyvetro.wowweewebrtc.CoreActivity;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.rovio.BlueToothDeviceHelper;
import com.cyvetro.wowweewebrtc.util.FragmentHelper;
import com.cyvetro.wowweewebrtc.util.LoginTransaction;
import com.cyvetro.wowweewebrtc.util.PreferenceUtils;

public class SettingsFragment extends BaseFragment {

    private Button deviceButton;
    private TextView deviceLabelTextView;

    public SettingsFragment() {
        super(R.layout.fragment_settings);
    }

    @Override
    public void _onCreateView(View v) {

        ((CoreActivity)context).setupTitleAndBackground(CoreActivity.TITLE_MODE.SETTINGS);

        CheckBox autoLoginCheckBox = (CheckBox) v.findViewById(R.id.checkbox_auto_login);
        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not write the preference back.
        autoLoginCheckBox.setChecked(PreferenceUtils.getLoginPreferenceBool(context,"auto_login"));
        autoLoginCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both the in-memory flag and the saved preference are updated, so the current
                // session and later launches agree.
                LoginTransaction.getInstance().isAutoLogin = isChecked;
                PreferenceUtils.setLoginPreference(context,"auto_login",isChecked);

            }
        });

        deviceLabelTextView=(TextView)v.findViewById(R.id.txt_device_setting);
        // Both fields must be assigned before the setEnableDeviceSetting calls below, which
        // dereference them.
        deviceButton=(Button) v.findViewById(R.id.btn_next_for_device);
        deviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHelper.switchFragment(getFragmentManager(), new DeviceInfoFragment(), R.id.layout_login_content, true);

            }
        });

        View userProfileButton = v.findViewById(R.id.btn_next_for_user_profile);
        userProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentHelper.switchFragment(getFragmentManager(), new UserProfileFragment(), R.id.layout_login_content, true);
            }
        });
        userProfileButton.setEnabled(true);

        // Device settings are only available while the selected Rovio is connected
        if(BlueToothDeviceHelper.getInstance().getSelectedRovio()!=null)
          {
              // Device settings start disabled and are enabled only on a match. For example, if
              // the selected address is AA and the connected addresses are [BB, AA], the loop
              // skips BB, matches AA, enables and stops. An empty connected list leaves them
              // disabled.
              setEnableDeviceSetting(false);
              for(RovioRobot robot: BlueToothDeviceHelper.getInstance().getConnectedList()){
                  // Robots are matched by Bluetooth address rather than by object identity. A
                  // different RovioRobot instance for the same device still counts as connected.
                  if(robot.getBluetoothDevice().getAddress().equals( BlueToothDeviceHelper.getInstance().getSelectedRovio().getBluetoothDevice().getAddress() )){
                      setEnableDeviceSetting(true);
                      break;
                  }

              }

        }else{
              setEnableDeviceSetting(false);
          }

        TextView appVersionTextView = (TextView) v.findViewById(R.id.txt_app_version);

        try {
            // Flag 0 asks for no extra package details, since only versionName is read.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionTextView.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        View logoutButton = v.findViewById(R.id.btn_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Run logout on the UI thread
                ((CoreActivity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((CoreActivity)context).logout(true);
                    }
                });
            }
        });

        View closeButton = v.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity)context).onBackPressed();
            }
        });

    }
    /**
     * The label and button are kept in the same state. The label's colour is also set explicitly
     * for each state, using title_text when enabled and title_text_disable when disabled.
     */
    public void setEnableDeviceSetting(boolean enabled){
        deviceLabelTextView.setEnabled(enabled);
        deviceButton.setEnabled(enabled);
        if(enabled)
           deviceLabelTextView.setTextColor(context.getResources().getColor(R.color.title_text));
        else
           deviceLabelTextView.setTextColor(context.getResources().getColor(R.color.title_text_disable));
    }
}

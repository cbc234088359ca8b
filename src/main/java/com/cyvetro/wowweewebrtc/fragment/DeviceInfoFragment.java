/*
 * Settings screen for the selected robot's volume and name. On creation it asks the robot for its
 * stored sound volume, but only if the selected robot is still in the connected list. It then
 * wires a seek bar whose release plays a preview sound and sets the volume. The seek bar runs 0 to
 * 100 and maps to a device level by integer division by 14; the stored level is multiplied by 14
 * to show it. A row opens the name editor.
 */
package com.cyvetro.wowweewebrtc.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.widget.SeekBar;

import com.cyvetro.bluetoothrobotcontrollib.rovio.RovioPivotCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.rovio.RovioRobot;
import com.cyvetro.wowweewebrtc.CoreActivity;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.rovio.BlueToothDeviceHelper;
import com.cyvetro.wowweewebrtc.util.FragmentHelper;

public class DeviceInfoFragment extends BaseFragment {

    private final int DEVICE_MAX_VOLUME = 100;

    public DeviceInfoFragment() {
        super(R.layout.fragment_device_info);
    }

    @Override
    public void _onCreateView(View view) {

        ((CoreActivity) context).setupTitleAndBackground(CoreActivity.TITLE_MODE.EDIT_DEVICE);

        //check exist
        boolean exist = false;
        // Robots are matched by Bluetooth address, so a selected robot that is no longer connected
        // gets no EEPROM request.
        if (BlueToothDeviceHelper.getInstance().getSelectedRovio() != null) {
            for (RovioRobot rovioRobot : BlueToothDeviceHelper.getInstance().getConnectedList()) {
                String connected_address = rovioRobot.getBluetoothDevice().getAddress();
                String selected_address = BlueToothDeviceHelper.getInstance().getSelectedRovio().getBluetoothDevice().getAddress();
                if (connected_address.equals(selected_address)) {
                    exist = true;
                    break;
                }
            }

            if (exist) {
                // This only requests the EEPROM volume; no reply is read in this method.
                BlueToothDeviceHelper.getInstance().getSelectedRovio().pivotGetEEPROMData(RovioPivotCommandValues.kRovioPivotEEPROMAddress.kRovioPivotEEPROMSoundVolume.value);
            }
        }
        //seekbar
        final SeekBar deviceVolumeSeekBar = (SeekBar) view.findViewById(R.id.seekbar_device_volume);
        deviceVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Holds the last progress reported, for use when the touch ends.
            int finalprogress = 0;


            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                finalprogress = progress;


                System.out.println("finalprogress " + finalprogress );
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The preview always uses sound 1.
                final RovioPivotCommandValues.kRovioPivotSoundIndex index = RovioPivotCommandValues.kRovioPivotSoundIndex.kRovioPivotSound1;

                // Integer division gives levels 0 to 7: progress 100 becomes 7, 13 becomes 0, and
                // 14 becomes 1.
                final int volume = finalprogress / 14;
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // the robot may have gone since the screen opened
                        if (BlueToothDeviceHelper.getInstance().getSelectedRovio() == null) return;
                        // Levels 0 to 7 fit in a byte, so this string round trip yields the same
                        // value.
                        byte b = Byte.valueOf(String.valueOf(volume));
                        // The preview sound is played with the new level before the volume itself
                        // is set.
                        BlueToothDeviceHelper.getInstance().getSelectedRovio().pivotPlaySound(index.value, b);
                        BlueToothDeviceHelper.getInstance().getSelectedRovio().pivotSetVolume(b);
                        // The level is saved in the helper so that reopening the screen shows it.
                        BlueToothDeviceHelper.getInstance().setDeviceVolume(volume);
                    }
                });
            }
        });

        deviceVolumeSeekBar.setMax(DEVICE_MAX_VOLUME);

        ((CoreActivity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (BlueToothDeviceHelper.getInstance().getSelectedRovio() == null) return;
                int rovioVolume = BlueToothDeviceHelper.getInstance().getSelectedRovio().getRovioVolume();
                // A stored level of 0 is treated as unset and replaced with the robot's reported
                // volume, so a deliberately chosen 0 is replaced as well.
                if (BlueToothDeviceHelper.getInstance().getDeviceVolume() == 0)
                    BlueToothDeviceHelper.getInstance().setDeviceVolume(rovioVolume);
                // The bar position is the level times 14; for example, 7 gives 98, so the bar
                // never shows 100.
                deviceVolumeSeekBar.setProgress(BlueToothDeviceHelper.getInstance().getDeviceVolume()*14);
            }
        });

        //click row
        View deviceName = view.findViewById(R.id.row_device_name);
        deviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new EditDeviceNameFragment();
                FragmentHelper.switchFragment(getFragmentManager(), fragment, R.id.layout_login_content, true);
            }
        });

        // Closing steps back two screens.
        setCloseBtnAtSetting(view, 2);
    }

}

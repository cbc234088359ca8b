/*
 * Edits the selected robot's Bluetooth name. Each text change writes the full current text to the
 * robot, and the field starts out holding the robot's current name when a robot is selected.
 */
package com.cyvetro.wowweewebrtc.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.rovio.BlueToothDeviceHelper;

public class EditDeviceNameFragment extends BaseFragment {

    public EditDeviceNameFragment() {
        super(R.layout.fragment_edit_device_name);
    }

    @Override
    public void _onCreateView(View view) {

        final EditText deviceNameEditText = (EditText) view.findViewById(R.id.edit_device_name);

        deviceNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The whole text is written on every keystroke, so intermediate and empty names
                // are sent too.
                String deviceName = deviceNameEditText.getText().toString();

                if (BlueToothDeviceHelper.getInstance().getSelectedRovio() != null)
                BlueToothDeviceHelper.getInstance().getSelectedRovio().setBluetoothDeviceName(deviceName);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The listener is already attached, so this prefill fires onTextChanged and writes the
        // same name back once.
        if (BlueToothDeviceHelper.getInstance().getSelectedRovio() != null)
        deviceNameEditText.setText(BlueToothDeviceHelper.getInstance().getSelectedRovio().getName());

        // Closing steps back three screens.
        setCloseBtnAtSetting(view, 3);
    }
}

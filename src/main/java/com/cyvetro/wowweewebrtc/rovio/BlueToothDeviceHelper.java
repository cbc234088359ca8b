/*
 * Tracks Bluetooth discovery of the robots and the connection to one of them through the
 * RovioPilotRobotFinder singleton, mirroring progress in a PivotFinderState that CoreActivity
 * shows. init must run first: it stores the context and listener, and on its first call registers
 * finderBroadcastReceiver and starts a scan. Finder broadcasts reload the device list and notify
 * connectInterface. selectRovio connects a chosen robot, and PivotRovioRobotInterface callbacks
 * move the state to Connected when the robot is ready, or tear down and rescan two seconds after a
 * disconnect. connectInterface is called without null checks, so it must be set before broadcasts
 * or callbacks arrive; destroy disconnects, stops scanning and unregisters the receiver.
 */
package com.cyvetro.wowweewebrtc.rovio;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.cyvetro.bluetoothrobotcontrollib.rovio.RovioPilotRobotFinder;
import com.cyvetro.bluetoothrobotcontrollib.rovio.RovioPivotCommandValues;
import com.cyvetro.bluetoothrobotcontrollib.rovio.RovioRobot;
import com.cyvetro.util.SimpleAudioPlayer;
import com.cyvetro.wowweewebrtc.CoreActivity;
import com.cyvetro.wowweewebrtc.R;
import com.cyvetro.wowweewebrtc.util.PopupHandler;

import java.util.List;

public class BlueToothDeviceHelper {

    /**
     * Scanning is set by startScanningForRovio, PivotAvailable by a found robot, and Connected by
     * rovioDeviceReadyToConnect; a disconnect returns the state to NoPivotAround.
     */
    public enum PivotFinderState {
        PivotFinderNoPivotAround,   //Pivot button UI relative state
        PivotFinderScanning,
        PivotFinderPivotAvailable,
        PivotFinderConnecting,
        PivotFinderConnected
    }

    /**
     * One shared helper, created on the first getInstance call and kept afterwards.
     */
    public static BlueToothDeviceHelper instance;

    Context context;
    RovioPilotRobotFinder finder;
    PivotRovioRobotInterface callbackInterface;
    RovioRobot selectedRovio;
    List<RovioRobot> deviceList;
    public int deviceVolume;
    /**
     * destroy checks this flag so unregisterReceiver runs only after init registered the receiver.
     */
    public static boolean isRegisterBroadcast;
    PivotFinderState pivotFinderState;

    BlueToothDeviceListener btListener;
    PivotConnectionInterface connectInterface;

    public static BlueToothDeviceHelper getInstance() {
        if (instance == null) {
            instance = new BlueToothDeviceHelper();
        }
        return instance;
    }


    /**
     * A found robot moves the state to PivotAvailable only from NoPivotAround or Scanning, so a
     * Connected state is not overwritten; a cleared list reports the pivot closed only when the
     * finder holds no devices, and the stopped-scanning broadcast is ignored.
     */
    BroadcastReceiver finderBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyvetro.bluetoothrobotcontrollib.RovioPilotRobotFinder_RovioFound".equals(action)) {
                //update rovio list
                reloadDeviceList();
                connectInterface.rovioReadyToConnect();
                if (pivotFinderState == PivotFinderState.PivotFinderNoPivotAround || pivotFinderState == PivotFinderState.PivotFinderScanning) {
                    setPivotFinderState(PivotFinderState.PivotFinderPivotAvailable);
                }
            } else if ("com.cyvetro.bluetoothrobotcontrollib.RovioPilotRobotFinder_RovioListCleared".equals(action)) {
                //update rovio list
                if (finder.getDevicesFound().size() == 0) {
                    connectInterface.rovioPivotClosed();
                }
            } else if ("com.cyvetro.bluetoothrobotcontrollib.RovioPilotRobotFinder_BluetoothStoppedScanning".equals(action)) {

            }

        }
    };


    /**
     * The state is reset on every call, which needs context to already be a CoreActivity; the
     * finder setup runs only while finder is null, that is on the first call or after destroy.
     */
    public void init(Context context, BlueToothDeviceListener btListener) {
        this.context = context;
        this.btListener = btListener;
        setPivotFinderState(PivotFinderState.PivotFinderNoPivotAround);
        if (finder == null) {
            finder = RovioPilotRobotFinder.getInstance();
            finder.setApplicationContext(context);

            callbackInterface = new PivotRovioRobotInterface();
            finder.setScanOptionsFlagMask(1);
            context.registerReceiver(finderBroadcastReceiver, RovioPilotRobotFinder.getRovioRobotFinderIntentFilter());
            isRegisterBroadcast = true;
            startScanningForRovio();

            // Checks the finder's list right after the scan starts and changes state and plays the
            // sound only if devices are already listed.
            refreshPivotFinderButtonToPivotAvailable();

        }
    }

    public boolean isBluetoothInit() {
        return finder != null;
    }

    /**
     * Needs at least one found device and a state of NoPivotAround or Scanning; the sound is
     * posted to the UI thread.
     */
    public void refreshPivotFinderButtonToPivotAvailable() {
        if (finder.getDevicesFound().size() > 0) {
            if (pivotFinderState == PivotFinderState.PivotFinderNoPivotAround || pivotFinderState == PivotFinderState.PivotFinderScanning) {
                setPivotFinderState(PivotFinderState.PivotFinderPivotAvailable);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleAudioPlayer.getInstance().playAudio(R.raw.modern_nav_rollover_04_48k);
                    }
                });
            }
        }
    }

    /**
     * Marks the robot connected and reports deviceConnected right after the connect call; the
     * state moves to Connected only later, when rovioDeviceReady arrives.
     */
    public void connectDevice() {
        if (selectedRovio != null) {
            selectedRovio.setCallbackInterface(callbackInterface);
            selectedRovio.connect(context);
            selectedRovio.setConnected(true);
            btListener.deviceConnected();

        }
    }

    /**
     * Clears the found list before each scan; the state moves to Scanning only from NoPivotAround,
     * so rescans while a robot is available or connected keep the current state.
     */
    public void startScanningForRovio() {
        if (finder != null) {
            //refresh the device list
            finder.clearFoundRovioList();
            finder.scanForRoviosForDuration(20);

            if (pivotFinderState == PivotFinderState.PivotFinderNoPivotAround) {
                setPivotFinderState(PivotFinderState.PivotFinderScanning);
            }
        }

    }

    /**
     * The state reset, sound and toast happen only once per disconnect, because later calls find
     * the state already at NoPivotAround. rovio must be non-null, and the robot is dropped only
     * when its Bluetooth address matches the selected one.
     */
    public void disconnectPivotAndResetScan(final RovioRobot rovio) {

        if (pivotFinderState != PivotFinderState.PivotFinderNoPivotAround) {
            setPivotFinderState(PivotFinderState.PivotFinderNoPivotAround);
            // show toast

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SimpleAudioPlayer.getInstance().playAudio(R.raw.comoff);
                    PopupHandler.getInstance().showToast(PopupHandler.TOAST_TYPE.BT_PIVOT_DISCONNECTED, (Activity) context, null);
                }
            });
        }

        if (selectedRovio != null) {
            if (rovio.getBluetoothDevice().getAddress().equals(selectedRovio.getBluetoothDevice().getAddress())) {
                selectedRovio.disconnect();
                selectedRovio.setConnected(false);
                selectedRovio.setCallbackInterface(null);
                selectedRovio = null;
                deviceVolume = 0;
            }
        }

        finder.clearFoundRovioList();

        ///2 sec after disconnected, scan rovio again

        if (context != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Handler is created inside the UI-thread runnable, so the rescan runs on
                    // the main looper 2000 ms later.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startScanningForRovio();

                        }
                    }, 2000);
                }
            });
        }
        // Runs even when no selected robot matched.
        connectInterface.rovioDisconnect();
    }

    /**
     * Sets Connected and posts the sound and the connected toast as two separate UI-thread tasks
     * before reloading the list.
     */
    public void rovioDeviceReadyToConnect(final RovioRobot rovio) {
        setPivotFinderState(PivotFinderState.PivotFinderConnected);
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SimpleAudioPlayer.getInstance().playAudio(R.raw.notifier_05);
            }
        });

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // show toast
                PopupHandler.getInstance().showToast(PopupHandler.TOAST_TYPE.BT_PIVOT_CONNECTED, (Activity) context, null);

            }
        });
        reloadDeviceList();

    }


    /**
     * The position must be below the found-list size; with two devices, position 2 is ignored. Any
     * previously selected robot is disconnected and the volume reset before the new one connects.
     */
    public void selectRovio(int position) {

        if (finder.getDevicesFound().size() > position) {
            RovioRobot rovio = finder.getDevicesFound().get(position);
            if (selectedRovio != null) {
                selectedRovio.disconnect();
                selectedRovio.setCallbackInterface(null);
                selectedRovio.setConnected(false);
                selectedRovio = null;
                deviceVolume = 0;
            }
            selectedRovio = rovio;
            connectDevice();
            connectInterface.rovioConnect();

        }

    }

    /**
     * The position only gates the call against the list size; the robot dropped is always
     * selectedRovio.
     */
    public void disconnectRovio(int position) {
        if (selectedRovio != null) {
            if (finder.getDevicesFound().size() > position) {
                disconnectPivotAndResetScan(selectedRovio);
            }
        }
    }

    /**
     * Stores the finder's current list and asks CoreActivity to refresh its display.
     */
    public void reloadDeviceList() {
        deviceList = finder.getDevicesFound();
        ((CoreActivity) context).reloadDeviceList();
    }

    public void scanPivot() {
        startScanningForRovio();
    }

    public void pivotReadyToConnect() {

    }

    /**
     * Reads the finder directly rather than deviceList, so finder must be non-null.
     */
    public List<RovioRobot> getDeviceList() {
        return finder.getDevicesFound();
    }

    public List<RovioRobot> getConnectedList() {
        return finder.getDevicesConnected();
    }


    public RovioRobot getSelectedRovio() {
        return selectedRovio;
    }

    public int getDeviceVolume() {
        return deviceVolume;
    }

    public void setDeviceVolume(int deviceVolume) {
        this.deviceVolume = deviceVolume;
    }

    /**
     * Nulling finder lets the next init rebuild the finder setup and register the receiver again.
     */
    public void destroy() {
        if (finder != null) {
            if (selectedRovio != null) {
                selectedRovio.disconnect();
                selectedRovio.setCallbackInterface(null);
                selectedRovio.setConnected(false);
                selectedRovio = null;
                deviceVolume = 0;
            }
            finder.stopScanForRovios();
            finder = null;
        }

        if (context != null && isRegisterBroadcast){
            context.unregisterReceiver(finderBroadcastReceiver);
            isRegisterBroadcast = false;
        }
    }


    /**
     * Receives connection events for the UI; the helper holds one implementation in
     * connectInterface.
     */
    public interface PivotConnectionInterface {

        void rovioReadyToConnect();

        void rovioPivotClosed();

        void rovioConnect();

        void rovioDisconnect();

        void rovioReceiveCallButtonPressed();
    }

    public interface BlueToothDeviceListener {
        void deviceConnected();
    }

    public PivotConnectionInterface getConnectInterface() {
        return connectInterface;
    }

    public void setConnectInterface(PivotConnectionInterface connectInterface) {
        this.connectInterface = connectInterface;
    }

    class PivotRovioRobotInterface implements RovioRobot.RovioRobotInterface {

        public void rovioDeviceConnected(RovioRobot rovioRobot) {
        }


        public void rovioDeviceReady(RovioRobot rovioPilotRobot) {
            rovioDeviceReadyToConnect(rovioPilotRobot);

        }


        public void rovioDeviceReconnecting(RovioRobot rovioPilotRobot) {

        }


        /**
         * A disconnect from the robot runs the same teardown and delayed rescan as a user
         * disconnect, then reloads the list.
         */
        public void rovioDeviceDisconnected(RovioRobot rovioPilotRobot, boolean cleanly) {
            disconnectPivotAndResetScan(rovioPilotRobot);
            reloadDeviceList();
        }


        public void rovioDeviceFailedToConnect(RovioRobot rovioRobot, String error) {

        }


        public void rovioDeviceCapSensorPressed(RovioRobot rovioRobot, byte actionByte) {

        }


        public void rovioDeviceCapSensorReleased(RovioRobot rovioRobot, byte actionByte) {

        }


        /**
         * Only the call button value is forwarded to connectInterface; other IR buttons are
         * ignored.
         */
        public void rovioDeviceIRRemoteButtonPressed(RovioRobot rovioRobot, byte actionByte) {
            if (actionByte == RovioPivotCommandValues.kRovioPivotIRRemoveButtonValues.kRovioPivotIRRemoveButtonCall.value) {

                connectInterface.rovioReceiveCallButtonPressed();

            }
        }


        public void rovioDeviceIRRemoteButtonReleased(RovioRobot rovioRobot, byte actionByte) {

        }


        public void rovioDeviceDidReceivedEEPROMByte(RovioRobot rovioRobot, byte address, byte value) {

        }


        public void rovioDeviceDidReceivedCurrentMotorAngle(RovioRobot rovioRobot, int angle) {

        }


        public void rovioDevicePowerButtonPressed(RovioRobot rovioRobot) {

        }


        public void rovioDeviceDidReceivedRawData(RovioRobot rovioRobot, byte[] data) {

        }
    }

    /**
     * Every state change is pushed to CoreActivity, so context must be a CoreActivity, which init
     * sets before its first call here.
     */
    public void setPivotFinderState(PivotFinderState state) {
        pivotFinderState = state;

        ((CoreActivity) context).setPivotIndicator(pivotFinderState);
    }

}

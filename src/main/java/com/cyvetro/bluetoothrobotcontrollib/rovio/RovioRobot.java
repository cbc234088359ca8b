package com.cyvetro.bluetoothrobotcontrollib.rovio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyvetro.bluetoothrobotcontrollib.util.UIThreadChecker;

import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.UUID;

/**
 * One Rovio robot found by RovioPilotRobotFinder, driven over Bluetooth LE (GATT). Every command
 * is one write of the command byte followed by its parameters to the command characteristic, and
 * the robot reports through notifications on the notify characteristic. GATT events are handled on
 * the main thread, so RovioRobotInterface callbacks arrive there too.
 */
public class RovioRobot {

    private static final String TAG = "RovioRobot";

    /**
     * The robot's BLE service and its two characteristics: commands are written to the first
     * (write), replies and events arrive on the second (notify). Chosen here; nothing in the
     * command-value files names them.
     */
    public static final UUID ROVIO_SERVICE_UUID = UUID.fromString("b5e30001-6c2a-4e8f-9d3b-2f7a1c0e4d58");
    public static final UUID ROVIO_COMMAND_CHARACTERISTIC_UUID = UUID.fromString("b5e30002-6c2a-4e8f-9d3b-2f7a1c0e4d58");
    public static final UUID ROVIO_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("b5e30003-6c2a-4e8f-9d3b-2f7a1c0e4d58");

    /** Standard Client Characteristic Configuration descriptor, written to turn notifications on. */
    static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Standard Generic Access service and its Device Name characteristic, written to rename. */
    static final UUID GENERIC_ACCESS_SERVICE_UUID = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_NAME_CHARACTERISTIC_UUID = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");

    /**
     * value is what the app sends to the other phone in rovioType messages.
     */
    public enum RovioRobotType {
        RovioRobot_None(0),
        RovioRobot_Unknown(1),
        RovioRobot_Pivot(2),
        RovioRobot_Pilot(3);

        public int value;

        RovioRobotType(int value) {
            this.value = value;
        }
    }

    /**
     * Connection events and robot notifications, delivered on the main thread.
     */
    public interface RovioRobotInterface {

        void rovioDeviceConnected(RovioRobot rovioRobot);

        void rovioDeviceReady(RovioRobot rovioRobot);

        void rovioDeviceReconnecting(RovioRobot rovioRobot);

        void rovioDeviceDisconnected(RovioRobot rovioRobot, boolean cleanly);

        void rovioDeviceFailedToConnect(RovioRobot rovioRobot, String error);

        void rovioDeviceCapSensorPressed(RovioRobot rovioRobot, byte actionByte);

        void rovioDeviceCapSensorReleased(RovioRobot rovioRobot, byte actionByte);

        void rovioDeviceIRRemoteButtonPressed(RovioRobot rovioRobot, byte actionByte);

        void rovioDeviceIRRemoteButtonReleased(RovioRobot rovioRobot, byte actionByte);

        void rovioDeviceDidReceivedEEPROMByte(RovioRobot rovioRobot, byte address, byte value);

        void rovioDeviceDidReceivedCurrentMotorAngle(RovioRobot rovioRobot, int angle);

        void rovioDevicePowerButtonPressed(RovioRobot rovioRobot);

        void rovioDeviceDidReceivedRawData(RovioRobot rovioRobot, byte[] data);
    }

    private final BluetoothDevice bluetoothDevice;
    private final RovioRobotType type;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String name;
    private boolean connected;
    private int rovioVolume;
    private RovioRobotInterface callbackInterface;

    /** Null while not connected. Events from any other (closed) BluetoothGatt are dropped. */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic commandCharacteristic;
    private boolean ready;

    /** GATT allows one write at a time, so writes wait here until the previous one completes. */
    private final LinkedList<Object[]> pendingWrites = new LinkedList<Object[]>();
    private boolean writing;

    RovioRobot(BluetoothDevice bluetoothDevice, String name, RovioRobotType type) {
        this.bluetoothDevice = bluetoothDevice;
        this.name = name;
        this.type = type;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getName() {
        return name;
    }

    /**
     * Keeps the new name and, while connected, writes it (UTF-8) to the robot's Device Name
     * characteristic.
     */
    public void setBluetoothDeviceName(final String name) {
        this.name = name;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                BluetoothGattService service = (gatt != null && ready) ? gatt.getService(GENERIC_ACCESS_SERVICE_UUID) : null;
                if (service != null && service.getCharacteristic(DEVICE_NAME_CHARACTERISTIC_UUID) != null) {
                    write(service.getCharacteristic(DEVICE_NAME_CHARACTERISTIC_UUID), name.getBytes(Charset.forName("UTF-8")));
                }
            }
        });
    }

    public RovioRobotType getType() {
        return type;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setCallbackInterface(RovioRobotInterface callbackInterface) {
        this.callbackInterface = callbackInterface;
    }

    /**
     * Sound volume as last read back from the robot's EEPROM (0 until a reply arrives).
     */
    public int getRovioVolume() {
        return rovioVolume;
    }

    /**
     * Opens GATT. Connected, service discovery, notification set-up and then rovioDeviceReady
     * follow through the callback interface.
     */
    public void connect(Context context) {
        disconnect();
        gatt = bluetoothDevice.connectGatt(context, false, gattCallback);
    }

    /**
     * Closes GATT. No disconnect callback follows, because the caller asked for it.
     */
    public void disconnect() {
        if (gatt != null) {
            BluetoothGatt closing = gatt;
            resetConnection();
            closing.disconnect();
            closing.close();
        }
    }

    public void pivotTurnLeftByAngleAndSpeed(int angle, RovioPivotCommandValues.kRovioPivotDriveSpeed speed) {
        sendCommand(RovioPivotCommandValues.kRovioPivotTurnLeftByAngle, (byte) angle, speed.value);
    }

    public void pivotTurnRightByAngleAndSpeed(int angle, RovioPivotCommandValues.kRovioPivotDriveSpeed speed) {
        sendCommand(RovioPivotCommandValues.kRovioPivotTurnRightByAngle, (byte) angle, speed.value);
    }

    public void pivotDriveToHome(RovioPivotCommandValues.kRovioPivotDriveSpeed speed) {
        sendCommand(RovioPivotCommandValues.kRovioPivotDriveHome, speed.value);
    }

    /** Stops the robot's motor (the stop-drive command). */
    public void pilotTiltStop() {
        sendCommand(RovioPilotCommandValues.kRovioPilotCommand.kRovioPilotStopDrive.value);
    }

    public void pivotPlaySound(byte index, byte volume) {
        sendCommand(RovioPivotCommandValues.kRovioPivotPlaySound, index, volume);
    }

    /** Stores the volume in the robot's EEPROM sound-volume address. */
    public void pivotSetVolume(byte volume) {
        sendCommand(RovioPivotCommandValues.kRovioPivotSetEEPROMData,
                RovioPivotCommandValues.kRovioPivotEEPROMAddress.kRovioPivotEEPROMSoundVolume.value, volume);
    }

    /** The robot answers with a notification: the same command byte, the address and the value. */
    public void pivotGetEEPROMData(byte address) {
        sendCommand(RovioPivotCommandValues.kRovioPivotGetEEPROMData, address);
    }

    /**
     * Commands sent before the robot is ready are dropped.
     */
    private void sendCommand(final byte... command) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (commandCharacteristic == null) {
                    Log.e(TAG, "command " + String.format("%02X", command[0]) + " dropped: robot not ready");
                    return;
                }
                write(commandCharacteristic, command);
            }
        });
    }

    /** Main thread only. */
    private void write(BluetoothGattCharacteristic characteristic, byte[] value) {
        pendingWrites.add(new Object[]{characteristic, value});
        if (!writing) {
            writeNext();
        }
    }

    /** Main thread only. A write the stack refuses is dropped and the next one tried. */
    private void writeNext() {
        writing = false;
        while (gatt != null && !writing && !pendingWrites.isEmpty()) {
            Object[] next = pendingWrites.removeFirst();
            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) next[0];
            characteristic.setValue((byte[]) next[1]);
            writing = gatt.writeCharacteristic(characteristic);
        }
    }

    private void runOnMain(Runnable runnable) {
        if (UIThreadChecker.checkIsUIThread(TAG)) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private void resetConnection() {
        gatt = null;
        commandCharacteristic = null;
        ready = false;
        writing = false;
        pendingWrites.clear();
        connected = false;
    }

    /** Closes the link after a failure during set-up and reports it. */
    private void failToConnect(String error) {
        disconnect();
        if (callbackInterface != null) {
            callbackInterface.rovioDeviceFailedToConnect(this, error);
        }
    }

    private void setReady() {
        ready = true;
        if (callbackInterface != null) {
            callbackInterface.rovioDeviceReady(this);
        }
    }

    private void connectionStateChanged(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            if (callbackInterface != null) {
                callbackInterface.rovioDeviceConnected(this);
            }
            if (gatt == g && !g.discoverServices()) {
                failToConnect("service discovery did not start");
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            boolean wasReady = ready;
            resetConnection();
            g.close();
            if (callbackInterface == null) {
                return;
            }
            if (wasReady) {
                callbackInterface.rovioDeviceDisconnected(this, status == BluetoothGatt.GATT_SUCCESS);
            } else {
                callbackInterface.rovioDeviceFailedToConnect(this, "disconnected before ready, GATT status " + status);
            }
        }
    }

    /**
     * Finds the robot's service, turns notifications on and reports ready once the descriptor
     * write completes (at once if the characteristic has no configuration descriptor).
     */
    private void servicesDiscovered(BluetoothGatt g, int status) {
        BluetoothGattService service = g.getService(ROVIO_SERVICE_UUID);
        if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
            failToConnect("Rovio service not found, GATT status " + status);
            return;
        }
        BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(ROVIO_NOTIFY_CHARACTERISTIC_UUID);
        commandCharacteristic = service.getCharacteristic(ROVIO_COMMAND_CHARACTERISTIC_UUID);
        if (commandCharacteristic == null || notifyCharacteristic == null) {
            failToConnect("Rovio characteristics not found");
            return;
        }
        g.setCharacteristicNotification(notifyCharacteristic, true);
        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (g.writeDescriptor(descriptor)) {
                return;
            }
        }
        setReady();
    }

    /**
     * Notification layouts (first byte from RovioPivotCommandValues):
     * 0x80 button / 0x81 button: cap sensor pressed / released;
     * 0x82 button state: IR remote button, state from kRovioPivotIRRemoveButtonState (Hold is not
     * reported); 0x84 address value: EEPROM reply; 0x09 angle: current motor angle (unsigned);
     * 0x03: power button pressed. Every notification is also passed on as raw data first.
     */
    private void notificationReceived(byte[] data) {
        if (callbackInterface == null || data == null || data.length == 0) {
            return;
        }
        callbackInterface.rovioDeviceDidReceivedRawData(this, data);
        byte command = data[0];
        if (command == RovioPivotCommandValues.kRovioPivotCapSensorPressStatus && data.length >= 2) {
            callbackInterface.rovioDeviceCapSensorPressed(this, data[1]);
        } else if (command == RovioPivotCommandValues.kRovioPivotCapSensorReleaseStatus && data.length >= 2) {
            callbackInterface.rovioDeviceCapSensorReleased(this, data[1]);
        } else if (command == RovioPivotCommandValues.kRovioPivotIRRemoteButtonPressed && data.length >= 3) {
            if (data[2] == RovioPivotCommandValues.kRovioPivotIRRemoveButtonState.kRovioPivotIRRemoveButtonPressed.value) {
                callbackInterface.rovioDeviceIRRemoteButtonPressed(this, data[1]);
            } else if (data[2] == RovioPivotCommandValues.kRovioPivotIRRemoveButtonState.kRovioPivotIRRemoveButtonReleased.value) {
                callbackInterface.rovioDeviceIRRemoteButtonReleased(this, data[1]);
            }
        } else if (command == RovioPivotCommandValues.kRovioPivotGetEEPROMData && data.length >= 3) {
            if (data[1] == RovioPivotCommandValues.kRovioPivotEEPROMAddress.kRovioPivotEEPROMSoundVolume.value) {
                rovioVolume = data[2] & 0xFF;
            }
            callbackInterface.rovioDeviceDidReceivedEEPROMByte(this, data[1], data[2]);
        } else if (command == RovioPivotCommandValues.kRovioPivotGetCurrentMotorAngle && data.length >= 2) {
            callbackInterface.rovioDeviceDidReceivedCurrentMotorAngle(this, data[1] & 0xFF);
        } else if (command == RovioPivotCommandValues.kRovioPivotPowerControl) {
            callbackInterface.rovioDevicePowerButtonPressed(this);
        }
    }

    /**
     * Runs on Bluetooth threads (or synchronously inside GATT calls under test), so each event is
     * posted to the main thread and ignored there if its BluetoothGatt is no longer the open one.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt) {
                        connectionStateChanged(g, status, newState);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt) {
                        servicesDiscovered(g, status);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt && !ready) {
                        setReady();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt) {
                        writeNext();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            characteristicChanged(g, characteristic, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            characteristicChanged(g, characteristic, characteristic.getValue());
        }

        private void characteristicChanged(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (!ROVIO_NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid()) || value == null) {
                return;
            }
            final byte[] data = value.clone();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt) {
                        notificationReceived(data);
                    }
                }
            });
        }
    };
}

/*
 * Simulates a Bluetooth LE robot for Robolectric tests. The constructor builds the Rovio and
 * Generic Access services and hooks the shadow device, so when the app opens a GATT link the
 * services become discoverable and a Recorder sits in front of the app's callback. advertise feeds
 * scan results to running scans, acceptConnection and dropLink drive the link state, and send
 * pushes notifications to the app. The last three need the app to have connected first, since gatt
 * and appCallback are set in the interceptor. Each step idles the main looper so the app reacts
 * before the call returns.
 */
package com.cyvetro.bluetoothrobotcontrollib.rovio;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * A robot played by Robolectric's Bluetooth shadows: it advertises a product id, offers the Rovio
 * GATT service (and Generic Access with Device Name), and records every characteristic write in
 * order ("0E 14 03" for commands, "name:..." for Device Name) since the shadow keeps only the last.
 */
public class FakePivot {

    public final String address;
    public final BluetoothDevice device;
    public final List<String> writes = new ArrayList<String>();
    public BluetoothGatt gatt;
    /**
     * The callback the app registered, kept before the Recorder replaces it on the shadow;
     * Recorder and send both report to it.
     */
    private BluetoothGattCallback appCallback;
    /**
     * A field because send reports every notification on this characteristic, the one carrying the
     * configuration descriptor.
     */
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(RovioRobot.ROVIO_NOTIFY_CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);

    public FakePivot(String address) {
        this.address = address;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        final BluetoothGattService rovio = new BluetoothGattService(RovioRobot.ROVIO_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        rovio.addCharacteristic(new BluetoothGattCharacteristic(RovioRobot.ROVIO_COMMAND_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The Client Characteristic Configuration descriptor is what the app's notification set-up
        // writes; Recorder.onDescriptorWrite passes that write's result back.
        notify.addDescriptor(new BluetoothGattDescriptor(RovioRobot.CLIENT_CHARACTERISTIC_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        rovio.addCharacteristic(notify);
        final BluetoothGattService access = new BluetoothGattService(RovioRobot.GENERIC_ACCESS_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        access.addCharacteristic(new BluetoothGattCharacteristic(RovioRobot.DEVICE_NAME_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Runs when the app opens a GATT link: it stores the link and the app's callback, adds
        // both services for discovery and installs the Recorder so writes are logged.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            appCallback = shadowOf(g).getGattCallback();
            shadowOf(g).addDiscoverableService(rovio);
            shadowOf(g).addDiscoverableService(access);
            shadowOf(g).setGattCallback(new Recorder());
        });
    }

    /** Advertises manufacturer data {0x00, 0x00, productId} (and a name, if given) to every running scan. */
    public void advertise(int productId, String name) {
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        // One advertising structure: length 4, type 0xFF (manufacturer-specific data), then data
        // bytes 0, 0 and the product id cut to one byte.
        ad.write(new byte[]{4, (byte) 0xFF, 0, 0, (byte) productId}, 0, 5);
        if (name != null) {
            // The name structure's length byte counts the type byte plus the name, so "Pivot"
            // gives 6, then type 0x09 (complete local name), then the ASCII bytes.
            ad.write(name.length() + 1);
            ad.write(0x09);
            ad.write(name.getBytes(Charset.forName("US-ASCII")), 0, name.length());
        }
        // ScanRecord.parseFromBytes is not in the public SDK, so reflection turns the raw bytes
        // into a record the app can read.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, ad.toByteArray()));
        ScanResult result = new ScanResult(device, record, -50, 0);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The robot takes the link the app opened; discovery and the notification set-up follow. */
    public void acceptConnection() {
        shadowOf(gatt).notifyConnection(address);
        ShadowLooper.idleMainLooper();
    }

    /** The robot drops the link. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(address);
        ShadowLooper.idleMainLooper();
    }

    /** The robot sends a notification. */
    public void send(int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        // Calls the app's callback directly with the value; each int keeps only its low byte, so
        // 0xC8 becomes the byte -56.
        appCallback.onCharacteristicChanged(gatt, notify, bytes);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Passes connection, discovery and descriptor events through unchanged and logs characteristic
     * writes before passing them on; other callback methods are not forwarded.
     */
    private class Recorder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            appCallback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            // Device Name writes are logged as "name:" plus the UTF-8 text; others as upper-case
            // hex bytes joined by single spaces, so {0x0F, 0x14, 0x10} gives "0F 14 10".
            if (RovioRobot.DEVICE_NAME_CHARACTERISTIC_UUID.equals(c.getUuid())) {
                writes.add("name:" + new String(value, Charset.forName("UTF-8")));
            } else {
                StringBuilder hex = new StringBuilder();
                for (byte b : value) {
                    hex.append(hex.length() == 0 ? "" : " ").append(String.format("%02X", b));
                }
                writes.add(hex.toString());
            }
            appCallback.onCharacteristicWrite(g, c, status);
        }
    }
}

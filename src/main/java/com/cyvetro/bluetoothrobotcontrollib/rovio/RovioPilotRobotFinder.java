package com.cyvetro.bluetoothrobotcontrollib.rovio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide Bluetooth LE scanner for Rovio robots. Results are announced with broadcasts sent
 * through the application context (see getRovioRobotFinderIntentFilter).
 */
public class RovioPilotRobotFinder {

    private static final String TAG = "RovioPilotRobotFinder";

    private static final String ACTION_ROVIO_FOUND = "com.cyvetro.bluetoothrobotcontrollib.RovioPilotRobotFinder_RovioFound";
    private static final String ACTION_ROVIO_LIST_CLEARED = "com.cyvetro.bluetoothrobotcontrollib.RovioPilotRobotFinder_RovioListCleared";
    private static final String ACTION_BLUETOOTH_STOPPED_SCANNING = "com.cyvetro.bluetoothrobotcontrollib.RovioPilotRobotFinder_BluetoothStoppedScanning";

    private static RovioPilotRobotFinder instance;

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /** Stored as given; no option bit changes the scan yet. */
    private int scanOptionsFlagMask;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;

    private final List<RovioRobot> devicesFound = new ArrayList<RovioRobot>();
    /**
     * Every robot seen, by address, so a robot found again is the same RovioRobot and a connected
     * robot stays reachable after the found list is cleared.
     */
    private final Map<String, RovioRobot> knownRovios = new LinkedHashMap<String, RovioRobot>();

    public static RovioPilotRobotFinder getInstance() {
        if (instance == null) {
            instance = new RovioPilotRobotFinder();
        }
        return instance;
    }

    public static IntentFilter getRovioRobotFinderIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_ROVIO_FOUND);
        filter.addAction(ACTION_ROVIO_LIST_CLEARED);
        filter.addAction(ACTION_BLUETOOTH_STOPPED_SCANNING);
        return filter;
    }

    public void setApplicationContext(Context context) {
        this.context = context;
    }

    public void setBluetoothAdapter(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
    }

    public void setScanOptionsFlagMask(int scanOptionsFlagMask) {
        this.scanOptionsFlagMask = scanOptionsFlagMask;
    }

    /**
     * Starts (or restarts) an LE scan that stops by itself after the given seconds. Until an
     * adapter is set, the one from the context's BluetoothManager is used. With Bluetooth off
     * there is no scanner and nothing is scanned.
     */
    public void scanForRoviosForDuration(int seconds) {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            mainHandler.removeCallbacks(scanTimeout);
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            Log.e(TAG, "no LE scanner, Bluetooth is off");
            return;
        }
        scanner.startScan(scanCallback);
        mainHandler.postDelayed(scanTimeout, seconds * 1000L);
    }

    /**
     * Stops a running scan and broadcasts BluetoothStoppedScanning.
     */
    public void stopScanForRovios() {
        if (scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
            mainHandler.removeCallbacks(scanTimeout);
            context.sendBroadcast(finderIntent(ACTION_BLUETOOTH_STOPPED_SCANNING));
        }
    }

    /**
     * Drops the found robots except the connected ones, which stay listed (a connected robot need
     * not advertise), and broadcasts RovioListCleared.
     */
    public void clearFoundRovioList() {
        devicesFound.retainAll(getDevicesConnected());
        context.sendBroadcast(finderIntent(ACTION_ROVIO_LIST_CLEARED));
    }

    /**
     * The live list, in the order the robots were found.
     */
    public List<RovioRobot> getDevicesFound() {
        return devicesFound;
    }

    /**
     * Every known robot whose isConnected() is true, found in the current scan or not.
     */
    public List<RovioRobot> getDevicesConnected() {
        List<RovioRobot> connected = new ArrayList<RovioRobot>();
        for (RovioRobot rovio : knownRovios.values()) {
            if (rovio.isConnected()) {
                connected.add(rovio);
            }
        }
        return connected;
    }

    private Intent finderIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        return intent;
    }

    /**
     * Robots are recognised by the advertisement's manufacturer-specific data: under any company
     * id, the first data byte is the product id (ROVIO_PIVOT_BLUETOOTH_PRODUCT_ID 10 or
     * ROVIO_PILOT_BLUETOOTH_PRODUCT_ID 11). Anything else is ignored.
     */
    private RovioRobot.RovioRobotType typeFromScanRecord(ScanRecord record) {
        SparseArray<byte[]> manufacturerData = record.getManufacturerSpecificData();
        for (int i = 0; manufacturerData != null && i < manufacturerData.size(); i++) {
            byte[] data = manufacturerData.valueAt(i);
            if (data != null && data.length > 0) {
                if (data[0] == RovioPivotCommandValues.ROVIO_PIVOT_BLUETOOTH_PRODUCT_ID) {
                    return RovioRobot.RovioRobotType.RovioRobot_Pivot;
                } else if (data[0] == RovioPilotCommandValues.ROVIO_PILOT_BLUETOOTH_PRODUCT_ID) {
                    return RovioRobot.RovioRobotType.RovioRobot_Pilot;
                }
            }
        }
        return null;
    }

    /**
     * Adds a recognised advertiser to the found list once per address and broadcasts RovioFound.
     * The name is the advertised one, else the device's.
     */
    private void rovioAdvertised(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        RovioRobot.RovioRobotType type = record == null ? null : typeFromScanRecord(record);
        if (type == null) {
            return;
        }
        String address = result.getDevice().getAddress();
        RovioRobot rovio = knownRovios.get(address);
        if (rovio == null) {
            String name = record.getDeviceName() != null ? record.getDeviceName() : result.getDevice().getName();
            rovio = new RovioRobot(result.getDevice(), name, type);
            knownRovios.put(address, rovio);
        }
        if (!devicesFound.contains(rovio)) {
            devicesFound.add(rovio);
            context.sendBroadcast(finderIntent(ACTION_ROVIO_FOUND));
        }
    }

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScanForRovios();
        }
    };

    /**
     * Scan results are delivered on the main thread.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            rovioAdvertised(result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "scan failed, error " + errorCode);
            stopScanForRovios();
        }
    };
}

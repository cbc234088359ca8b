/*
 * Exercises the robot library without app screens. Each test gets a fresh finder singleton and one
 * FakePivot per robot, and finder broadcasts and robot callbacks are both logged as short strings
 * into one events list. Tests compare that list and the FakePivot's recorded writes with expected
 * values. The last test checks firmware reply decoding and command encoding directly.
 */
package com.cyvetro.bluetoothrobotcontrollib.rovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateCommand;
import com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateCommand.kISPCmdValue;
import com.cyvetro.bluetoothrobotcontrollib.firmwareupdate.FirmwareUpdateResponse;
import com.cyvetro.wowweewebrtc.AppTestRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The robot library on its own (finder, robot over GATT, firmware replies). */
@RunWith(AppTestRunner.class)
public class RovioLibraryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by the broadcast receiver and the recorder proxy, so finder and robot events
     * interleave in arrival order.
     */
    private final List<String> events = new ArrayList<String>();
    private RovioPilotRobotFinder finder;

    @After
    public void dropFinder() {
        // Clearing the static instance makes getInstance build a new finder; setUp runs this too,
        // in case an earlier run left one behind.
        ReflectionHelpers.setStaticField(RovioPilotRobotFinder.class, "instance", null);
    }

    @Before
    public void setUp() {
        dropFinder();
        finder = RovioPilotRobotFinder.getInstance();
        finder.setApplicationContext(app);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last underscore of the action, so an action ending in
                // "_RovioFound" is logged as "RovioFound".
                events.add(intent.getAction().replaceAll(".*_", ""));
            }
        }, RovioPilotRobotFinder.getRovioRobotFinderIntentFilter());
    }

    /** Records every RovioRobotInterface call but raw data, as "name arg arg". */
    private RovioRobot.RovioRobotInterface recorder() {
        return (RovioRobot.RovioRobotInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RovioRobot.RovioRobotInterface.class}, (proxy, method, args) -> {
                    // Drops "rovioDevice" from the method name and appends every argument after
                    // the first; a String adds only a space and trim removes trailing ones, so
                    // rovioDeviceIRRemoteButtonPressed(robot, 6) gives "IRRemoteButtonPressed 6".
                    String event = method.getName().replace("rovioDevice", "");
                    for (int i = 1; i < args.length; i++) {
                        event += " " + (args[i] instanceof String ? "" : args[i]);
                    }
                    if (!event.startsWith("DidReceivedRawData")) {
                        events.add(event.trim());
                    }
                    return null;
                });
    }

    /** The robot found by a scan, reporting to events (cleared). */
    private RovioRobot found(FakePivot pivot) {
        // Product id 10 is the one the first test expects to be found as a Pivot; the events so
        // far are then cleared.
        finder.scanForRoviosForDuration(20);
        pivot.advertise(10, "Pivot");
        RovioRobot robot = finder.getDevicesFound().get(0);
        robot.setCallbackInterface(recorder());
        events.clear();
        return robot;
    }

    @Test
    public void finderAnnouncesPivotsAndPilotsOnceEachAndStopsAfterTheScanTime() {
        FakePivot pivot = new FakePivot("00:11:22:33:44:01");
        FakePivot pilot = new FakePivot("00:11:22:33:44:02");
        shadowOf(pilot.device).setName("Pilot-7");
        FakePivot stranger = new FakePivot("00:11:22:33:44:03");

        finder.scanForRoviosForDuration(20);
        pivot.advertise(10, "Pivot");
        // The repeated advertisement must not be announced twice and product 12 must be ignored;
        // the unnamed pilot takes its name from the device name set on the shadow.
        pivot.advertise(10, "Pivot");
        pilot.advertise(11, null);
        stranger.advertise(12, "Other");

        List<RovioRobot> found = finder.getDevicesFound();
        assertEquals(2, found.size());
        assertEquals("Pivot", found.get(0).getName());
        assertEquals(RovioRobot.RovioRobotType.RovioRobot_Pivot, found.get(0).getType());
        assertEquals("Pilot-7", found.get(1).getName());
        assertEquals(RovioRobot.RovioRobotType.RovioRobot_Pilot, found.get(1).getType());
        assertEquals(Arrays.asList("RovioFound", "RovioFound"), events);

        // Advancing the clock by the 20 given to the scan lets the finder stop; the advertisement
        // that follows must add no RovioFound.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals("BluetoothStoppedScanning", events.get(2));
        pivot.advertise(10, "Pivot");
        finder.clearFoundRovioList();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("RovioFound", "RovioFound", "BluetoothStoppedScanning", "RovioListCleared"), events);
        assertTrue(finder.getDevicesFound().isEmpty());
    }

    @Test
    public void robotIsReadyOnceNotificationsAreOnQueuesCommandsAndDecodesNotifications() {
        FakePivot pivot = new FakePivot("00:11:22:33:44:01");
        RovioRobot robot = found(pivot);
        robot.connect(app);
        // Sent before the link is accepted, so the robot is not ready and the command must never
        // be written.
        robot.pivotTurnLeftByAngleAndSpeed(20, RovioPivotCommandValues.kRovioPivotDriveSpeed.kRovioPivotDriveSpeed3);
        pivot.acceptConnection();
        assertEquals(Arrays.asList("Connected", "Ready"), events);
        assertTrue("a command before ready is dropped", pivot.writes.isEmpty());

        robot.pivotTurnRightByAngleAndSpeed(20, RovioPivotCommandValues.kRovioPivotDriveSpeed.kRovioPivotDriveSpeed10);
        robot.pivotGetEEPROMData(RovioPivotCommandValues.kRovioPivotEEPROMAddress.kRovioPivotEEPROMSoundVolume.value);
        robot.pilotTiltStop();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("0F 14 10", "84 06", "0A"), pivot.writes);

        events.clear();
        // Expected: 0x82 with 0x06 then 0x00 or 0x01 reports press or release of button 6 and 0x02
        // reports nothing; 0x84 reports EEPROM address 6 with value 5 and sets the volume; 0x09
        // 0xC8 gives angle 200.
        pivot.send(0x82, 0x06, 0x00);
        pivot.send(0x82, 0x06, 0x01);
        pivot.send(0x82, 0x06, 0x02);
        pivot.send(0x84, 0x06, 0x05);
        pivot.send(0x09, 0xC8);
        pivot.send(0x80, 0x04);
        pivot.send(0x03);
        assertEquals(Arrays.asList("IRRemoteButtonPressed 6", "IRRemoteButtonReleased 6", "DidReceivedEEPROMByte 6 5",
                "DidReceivedCurrentMotorAngle 200", "CapSensorPressed 4", "PowerButtonPressed"), events);
        assertEquals(5, robot.getRovioVolume());
    }

    @Test
    public void linkLostBeforeReadyFailsTheConnectionAndAfterReadyDisconnects() {
        FakePivot pivot = new FakePivot("00:11:22:33:44:01");
        RovioRobot robot = found(pivot);

        robot.connect(app);
        // Status 133 with a disconnected state before ready must give FailedToConnect, and the
        // same robot can then connect again.
        shadowOf(pivot.device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
        ShadowLooper.idleMainLooper();
        robot.connect(app);
        pivot.acceptConnection();
        pivot.dropLink();
        assertEquals(Arrays.asList("FailedToConnect", "Connected", "Ready", "Disconnected true"), events);
        assertTrue(finder.getDevicesConnected().isEmpty());
    }

    @Test
    public void firmwareReplyOfWrongLengthOrNotBase64IsRubbishAndAGoodOneDecodes() {
        Charset ascii = Charset.forName("US-ASCII");
        // Rubbish cases: 14 characters is too short; ten zero bytes encode to 16 characters ending
        // "==" that decode to only 10 bytes; a '=' mid-string is not valid Base64.
        byte[] shortReply = "AAECAwQFBgcICQ".getBytes(ascii);
        byte[] paddedReply = Base64.encode(new byte[10], Base64.NO_WRAP);
        assertEquals(16, paddedReply.length);
        assertTrue(FirmwareUpdateResponse.responseWithBase64EncodedData(shortReply, kISPCmdValue.kISPCmd_GetFirmwareVersion).isRubbishData);
        assertTrue(FirmwareUpdateResponse.responseWithBase64EncodedData(paddedReply, kISPCmdValue.kISPCmd_GetFirmwareVersion).isRubbishData);
        assertTrue(FirmwareUpdateResponse.responseWithBase64EncodedData("AAEC=AAECAwQFBgc".getBytes(ascii), kISPCmdValue.kISPCmd_GetFirmwareVersion).isRubbishData);

        // Twelve bytes encode to 16 characters without padding; the first two pairs are read low
        // byte first, so 0x34, 0x12 gives 0x1234 and 0xCD, 0xAB gives 0xABCD.
        byte[] reply = Base64.encode(new byte[]{0x34, 0x12, (byte) 0xCD, (byte) 0xAB, 21, 6, 30, 7, 0, 0, 0, 0}, Base64.NO_WRAP);
        FirmwareUpdateResponse version = FirmwareUpdateResponse.responseWithBase64EncodedData(reply, kISPCmdValue.kISPCmd_GetFirmwareVersion);
        assertEquals(false, version.isRubbishData);
        assertEquals(0x1234, version.packetNumber);
        assertEquals(0xABCD, version.ackChecksum);
        assertEquals(Arrays.asList(21, 6, 30, 7), Arrays.asList((int) version.firmwareDateYear,
                (int) version.firmwareDateMonth, (int) version.firmwareDateDay, (int) version.firmwareVerRevision));

        // The expected encoding is the packet number low byte first, then the bytes 0xA6 and 0,
        // then the payload, in Base64 without line breaks.
        FirmwareUpdateCommand command = new FirmwareUpdateCommand(kISPCmdValue.kISPCmd_GetFirmwareVersion, 0x1234, new byte[]{9});
        assertEquals(new String(Base64.encode(new byte[]{0x34, 0x12, (byte) 0xA6, 0, 9}, Base64.NO_WRAP), ascii),
                new String(command.asciiBase64EncodedData, ascii));
    }
}

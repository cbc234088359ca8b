package com.cyvetro.bluetoothrobotcontrollib.firmwareupdate;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * A command to the robot's bootloader, Base64 encoded and sent as ASCII bytes. Decoded, it is the
 * packet number (16 bits, little-endian), the command value (16 bits, little-endian) and then the
 * command data, the same layout FirmwareUpdateResponse decodes (packet number, then checksum).
 */
public class FirmwareUpdateCommand {

    /**
     * Bootloader ISP command codes. The values are chosen here from the command names, following
     * the usual APROM/LDROM ISP numbering; they were not read from any device.
     */
    public enum kISPCmdValue {
        kISPCmd_UpdateAprom(0xA0),
        kISPCmd_ReadConfig(0xA2),
        kISPCmd_SyncPacketNumber(0xA4),
        kISPCmd_GetFirmwareVersion(0xA6),
        kISPCmd_GetDeviceId(0xB1),
        kISPCmd_UpdateDataFlash(0xC3),
        kISPCmd_GetFlashMode(0xCA);

        public int value;

        kISPCmdValue(int value) {
            this.value = value;
        }
    }

    /**
     * Where the bootloader reports it is running from. Unknown stands for any other value.
     */
    public enum kISPFlashModeValue {
        kISPFlashMode_Unknown(0),
        kISPFlashMode_Aprom(1),
        kISPFlashMode_Ldrom(2);

        public int value;

        kISPFlashModeValue(int value) {
            this.value = value;
        }

        public static kISPFlashModeValue getParamWithValue(int value) {
            for (kISPFlashModeValue mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return kISPFlashMode_Unknown;
        }
    }

    public kISPCmdValue cmdValue;
    public int packetNumber;
    /** The decoded bytes. */
    public byte[] rawData;
    /** base64String as US-ASCII bytes, as sent or received. */
    public byte[] asciiBase64EncodedData;
    public String base64String;
    public int totalLengthChecksum;

    /** Leaves every field unset, for a reply that decodes itself. */
    public FirmwareUpdateCommand() {
    }

    /**
     * Encodes cmd, pktnum and cmdData (may be null) into rawData, base64String and
     * asciiBase64EncodedData.
     */
    public FirmwareUpdateCommand(kISPCmdValue cmd, int pktnum, byte[] cmdData) {
        this.cmdValue = cmd;
        this.packetNumber = pktnum;

        int dataLength = cmdData == null ? 0 : cmdData.length;
        rawData = new byte[4 + dataLength];
        rawData[0] = (byte) pktnum;
        rawData[1] = (byte) (pktnum >> 8);
        rawData[2] = (byte) cmd.value;
        rawData[3] = (byte) (cmd.value >> 8);
        if (dataLength > 0) {
            System.arraycopy(cmdData, 0, rawData, 4, dataLength);
        }

        this.base64String = Base64.encodeToString(rawData, Base64.NO_WRAP);
        this.asciiBase64EncodedData = base64String.getBytes(Charset.forName("US-ASCII"));
    }
}

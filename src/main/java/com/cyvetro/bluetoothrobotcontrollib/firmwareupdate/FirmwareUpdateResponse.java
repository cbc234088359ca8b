/*
 * Parses a 16-byte Base64 reply from the bootloader into typed fields. The constructor checks the
 * encoded length, decodes the text to 12 bytes, and reads a little-endian packet number and ack
 * checksum from the first four bytes. It then reads the payload from offset 4 in the layout of the
 * caller's expected command. Any failed check sets isRubbishData and returns early, leaving the
 * remaining fields at their defaults, so callers should test that flag first. firmwareVerDate and
 * bootModeString present fields that only the matching command type fills in.
 */
package com.cyvetro.bluetoothrobotcontrollib.firmwareupdate;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

public class FirmwareUpdateResponse extends FirmwareUpdateCommand {
	
	/**
	 * Sixteen Base64 characters encode exactly 12 bytes (4 characters per 3 bytes, no padding), so
	 * these two sizes must change together.
	 */
	public static int kFirmwareResponseDecodedCommandSize = 12;
	public static int kFirmwareResponseEncodedCommandSize = 16;
	
	/**
	 * Unsigned 16-bit value built from decoded bytes 2 and 3, so it ranges from 0 to 65535.
	 */
	public int ackChecksum;

	//ReadConfig
	public int config0;
	public int config1;
	
	public int apRomLength;

	//GetFirmwareVersion
	public byte firmwareDateYear;
	public byte firmwareDateMonth;
	public byte firmwareDateDay;
	public byte firmwareVerRevision;
	
	//GetFlashMode
	public kISPFlashModeValue bootMode;
	
	//GetDeviceId
	public int deviceId;
	
	//SyncPacketNumber
	public int syncedPacketNumber;
	
	/**
	 * True once any validation step fails, in which case the payload fields hold their defaults.
	 */
	public boolean isRubbishData = false;
	
	public FirmwareUpdateResponse(kISPCmdValue cmd, int pktnum, byte[] cmdData) {
		super(cmd, pktnum, cmdData);
	}

	/**
	 * Reads the Base64 text as US-ASCII. The command type comes from the caller, because nothing
	 * in the reply bytes identifies which layout to use.
	 */
	public static FirmwareUpdateResponse responseWithBase64EncodedData(byte[] base64ResponseData, kISPCmdValue responseType) {
		return new FirmwareUpdateResponse(base64ResponseData, "US-ASCII", responseType);
	}
	
	public FirmwareUpdateResponse(byte[] base64ResponseData, String encodingStr, kISPCmdValue responseType)
	{

		super();
		
		// Set before validation, so even a rubbish response still records which command it
		// answered.
		this.cmdValue = responseType;
		
		// Null and every length other than 16 are rejected before any decoding.
		if (base64ResponseData == null || base64ResponseData.length != kFirmwareResponseEncodedCommandSize) {
			Log.e("Bootloader", "FirmwareUpdateResponse base64ResponseData == null");
			isRubbishData = true;
			return;
		}
		
		this.asciiBase64EncodedData = base64ResponseData;
		
		// If the charset name is unsupported, the exception is only printed and base64String is
		// not assigned here, so the emptiness check below decides.
		try {
			this.base64String = new String(asciiBase64EncodedData, encodingStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (this.base64String == null || this.base64String.length() == 0) {
			Log.e("Bootloader", "FirmwareUpdateResponse base64String == null");
			isRubbishData = true;
			return;
		}
		
		byte[] decodedData;
		try {
			// Malformed Base64 throws IllegalArgumentException, which becomes the rubbish flag
			// instead of propagating.
			decodedData = Base64.decode(this.base64String, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			Log.e("Bootloader", "FirmwareUpdateResponse base64String is not Base64");
			isRubbishData = true;
			return;
		}
			
		// Guards the fixed offsets below. ReadConfig reads two ints covering bytes 4 to 11, the
		// last index of a 12-byte array.
		if (decodedData.length != kFirmwareResponseDecodedCommandSize) {
			Log.e("Bootloader", "FirmwareUpdateResponse decodedData.length != kFirmwareResponseDecodedCommandSize");
			isRubbishData = true;
			return;
		}
		
		this.rawData = decodedData;
		
		// Builds a hex dump for the debug log only; for example, bytes 0x01 0xAB give "01 AB ".
		StringBuilder str = new StringBuilder();
	    for (byte b : decodedData) {
	        str.append(String.format("%02X ", b));
	    }
	    Log.d("Bootloader", "Base64 decoded data: " + "(" + decodedData.length + " bytes) " + str.toString());
		
		// The buffer keeps ByteBuffer's default big-endian order, so 32-bit payload values are
		// read most significant byte first, unlike the two 16-bit header values.
		ByteBuffer decodedDataBuffer = ByteBuffer.allocate(decodedData.length);
		decodedDataBuffer.put(decodedData);
		decodedDataBuffer.rewind();
		
		// little-endian 16-bit values
		this.packetNumber = (((int)decodedData[1]&0xFF) << 8) | ((int)decodedData[0]&0xFF);
		// Example: bytes 2 and 3 holding 0x34 0x12 give 0x1234 = 4660. Masking with 0xFF stops
		// bytes of 0x80 and above from sign-extending.
		this.ackChecksum = (((int)decodedData[3]&0xFF) << 8) | ((int)decodedData[2]&0xFF);
		Log.d("Bootloader", "FirmwareUpdateResponse packetNumber = " + packetNumber + ", ackChecksum = " + ackChecksum);
		// the payload follows the packet number and checksum
		decodedDataBuffer.position(4);
		
		// Each getInt advances 4 bytes and each get advances 1. Command types not listed leave
		// every payload field at its default.
		switch(cmdValue) {
			case kISPCmd_GetDeviceId:
				this.deviceId = decodedDataBuffer.getInt();			
				break;
			case kISPCmd_GetFirmwareVersion:
				this.firmwareDateYear = decodedDataBuffer.get();
				this.firmwareDateMonth = decodedDataBuffer.get();
				this.firmwareDateDay = decodedDataBuffer.get();
				this.firmwareVerRevision = decodedDataBuffer.get();
				break;
			case kISPCmd_GetFlashMode:
				int rawBootModeValue = decodedDataBuffer.getInt();			
				this.bootMode = kISPFlashModeValue.getParamWithValue(rawBootModeValue);
				break;
			case kISPCmd_ReadConfig:
				this.config0 = decodedDataBuffer.getInt();
				this.config1 = decodedDataBuffer.getInt();
				break;
			case kISPCmd_SyncPacketNumber:
				this.syncedPacketNumber = decodedDataBuffer.getInt();
				break;
			case kISPCmd_UpdateAprom:
				this.totalLengthChecksum = decodedDataBuffer.getInt();
				break;
			case kISPCmd_UpdateDataFlash:	
				this.totalLengthChecksum = decodedDataBuffer.getInt();
				break;			
			default:
				break;
		
		}
	}

	/**
	 * Builds a local-time Date by adding 2000 to the year byte, so 18 gives 2018. The month byte
	 * goes to Calendar.set unchanged. Hour and minute are zero, while seconds and milliseconds
	 * keep the current time's values.
	 */
	public Date firmwareVerDate() {
		Calendar cal = Calendar.getInstance(); // creates calendar
		cal.set(2000 + firmwareDateYear, firmwareDateMonth, firmwareDateDay, 0, 0); // sets calendar time/date
		return cal.getTime(); // returns new Date object
	}
	
	/**
	 * Returns "Unknown" for any mode other than the two listed. bootMode is assigned only when the
	 * response was parsed as GetFlashMode.
	 */
	public String bootModeString() {
	
		String bootModeStr = "Unknown";
		
		switch (this.bootMode) {
		case kISPFlashMode_Aprom:
			bootModeStr = "APRom";
			break;
		case kISPFlashMode_Ldrom:																		
			bootModeStr = "LDRom";
			break;
		}
		
		return bootModeStr;
	}
	
	/**
	 * Widens an int to a long as an unsigned value; for example, -1 becomes 4294967295.
	 */
	public static long getUnsignedInt(int x) {
	    return x & 0xFFFFFFFFL;
	}


}

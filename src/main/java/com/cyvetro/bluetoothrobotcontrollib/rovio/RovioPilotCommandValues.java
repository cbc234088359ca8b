/*
 * Holds the byte codes for a Rovio Pilot robot: its Bluetooth product id, command opcodes, tilt
 * speed levels and drive speed levels. Each enum stores its wire byte in a value field.
 */
package com.cyvetro.bluetoothrobotcontrollib.rovio;

public class RovioPilotCommandValues {

	/**
	 * Bluetooth product id 11; the Pivot's id is 10.
	 */
	public static final int ROVIO_PILOT_BLUETOOTH_PRODUCT_ID = 11;

	/**
	 * Each opcode is narrowed to a byte in the constructor, so the battery status code 0x80
	 * becomes -128. Received bytes must be compared as bytes, not ints.
	 */
	public enum kRovioPilotCommand {
		kRovioPilotMuteSpeaker(0x05),
		kRovioPilotPlaySound(0x06),
		kRovioPilotDriveHome(0x08),
		kRovioPilotGetCurrentMotorAngle(0x09),
		kRovioPilotStopDrive(0x0A),
		kRovioPilotTiltUpToAngle(0x0B),
		kRovioPilotTiltDownToAngle(0x0C),
		kRovioPilotTiltUpByAngle(0x0E),
		kRovioPilotTiltDownByAngle(0x0F),

		kRovioPilotSetLEDRgb(0x0D),

		kRovioPilotForwardContinuousDrive(0x10),
		kRovioPilotBackwardContinuousDrive(0x11),
		kRovioPilotLeftContinuousDrive(0x12),
		kRovioPilotRightContinuousDrive(0x13),
		kRovioPilotForwardDriveByTime(0x14),
		kRovioPilotBackwardDriveByTime(0x15),
		kRovioPilotLeftDriveByTime(0x16),
		kRovioPilotRightDriveByTime(0x17),

		// notification
		kRovioPilotBatteryStatus(0x80);
		
		/**
		 * Package-private, so only code in this package can read the raw code.
		 */
		byte value;
		
		private kRovioPilotCommand(int value) {
			this.value = (byte) value;
		}
		
		
	}
	
	/**
	 * Past 9, each constant's hex digits repeat its decimal index: Speed10 is 0x10 (16) and
	 * Speed24 is 0x24 (36). All values stay below 0x80, so narrowing them to byte keeps them
	 * positive.
	 */
	public enum kRovioPilotTiltSpeed {
		
		kRovioPilotTiltSpeed0(0x00),
		kRovioPilotTiltSpeed1(0x01),
		kRovioPilotTiltSpeed2(0x02),
		kRovioPilotTiltSpeed3(0x03),
		kRovioPilotTiltSpeed4(0x04),
		kRovioPilotTiltSpeed5(0x05),
		kRovioPilotTiltSpeed6(0x06),
		kRovioPilotTiltSpeed7(0x07),
		kRovioPilotTiltSpeed8(0x08),
		kRovioPilotTiltSpeed9(0x09),
		kRovioPilotTiltSpeed10(0x10),
		kRovioPilotTiltSpeed11(0x11),
		kRovioPilotTiltSpeed12(0x12),
		kRovioPilotTiltSpeed13(0x13),
		kRovioPilotTiltSpeed14(0x14),
		kRovioPilotTiltSpeed15(0x15),
		kRovioPilotTiltSpeed16(0x16),
		kRovioPilotTiltSpeed17(0x17),
		kRovioPilotTiltSpeed18(0x18),
		kRovioPilotTiltSpeed19(0x19),
		kRovioPilotTiltSpeed20(0x20),
		kRovioPilotTiltSpeed21(0x21),
		kRovioPilotTiltSpeed22(0x22),
		kRovioPilotTiltSpeed23(0x23),
		kRovioPilotTiltSpeed24(0x24);
		
		byte value;
		
		private kRovioPilotTiltSpeed(int value) {
			this.value = (byte) value;
		}
		
	}
	
	/**
	 * Six drive speed levels, 0 to 5, each equal to its ordinal.
	 */
	public enum kRovioPilotDriveSpeed {
	
		kRovioPilotDriveSpeed0(0x00),
		kRovioPilotDriveSpeed1(0x01),
		kRovioPilotDriveSpeed2(0x02),
		kRovioPilotDriveSpeed3(0x03),
		kRovioPilotDriveSpeed4(0x04),
		kRovioPilotDriveSpeed5(0x05);
		
		byte value;
		
		private kRovioPilotDriveSpeed(int value) {
			this.value = (byte) value;
		}
	}

}

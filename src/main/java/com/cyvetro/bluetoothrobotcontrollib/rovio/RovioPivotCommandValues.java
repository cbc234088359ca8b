/*
 * Defines the byte-level vocabulary for a Rovio Pivot robot: its Bluetooth product id, command
 * opcodes as static byte fields, and notification and EEPROM opcodes at 0x80 and above. Enums hold
 * the argument values for each command, such as EEPROM addresses, sounds, LED modes, button codes
 * and speeds. Each enum keeps its wire byte in a value field; a few of these fields are public,
 * and the rest are readable only within this package. Nothing here sends or parses data.
 */
package com.cyvetro.bluetoothrobotcontrollib.rovio;

public class RovioPivotCommandValues {
	
	/**
	 * Product id 10, distinct from the Pilot's 11.
	 */
	public static final int ROVIO_PIVOT_BLUETOOTH_PRODUCT_ID = 10;
	
	/**
	 * Opcodes 0x05, 0x06 and 0x08 to 0x0F reuse the Pilot's numbers, with turning taking the place
	 * of tilting. 0x03 and 0x04 have no Pilot counterpart.
	 */
	public static byte kRovioPivotPowerControl = 0x03;
	public static byte kRovioPivotCapSensorControl = 0x04;
	public static byte kRovioPivotMuteSpeaker = 0x05;
	public static byte kRovioPivotPlaySound = 0x06;
	public static byte kRovioPivotDriveHome = 0x08;
	public static byte kRovioPivotGetCurrentMotorAngle = 0x09;
	public static byte kRovioPivotStopDrive = 0x0A;
	public static byte kRovioPivotTurnLeftToAngle = 0x0B;
	public static byte kRovioPivotTurnRightToAngle = 0x0C;
	public static byte kRovioPivotTurnLeftByAngle = 0x0E;
	public static byte kRovioPivotTurnRightByAngle = 0x0F;
	public static byte kRovioPivotSetLEDRgb = 0x0D;
	
	//Pivot notifications to the controller device (app)
	public static byte kRovioPivotCapSensorPressStatus = (byte) 0x80;
	public static byte kRovioPivotCapSensorReleaseStatus = (byte) 0x81;
	public static byte kRovioPivotIRRemoteButtonPressed = (byte) 0x82;
	
	//EEPROM
	public static byte kRovioPivotSetEEPROMData = (byte) 0x83;
	public static byte kRovioPivotGetEEPROMData = (byte) 0x84;

	/**
	 * Written in decimal, so its byte is 0x14.
	 */
	public static byte kRovioPivotGetSoftwareVersion = 20;
	
	/**
	 * Declaration order differs from address order: the power-off sound at 0x18 is listed last,
	 * after addresses 0x19 to 0x1C, so values() order cannot stand in for address order.
	 */
	public enum kRovioPivotEEPROMAddress {
	
		kRovioPivotEEPROMLeftLimitPosition((byte) 0x03),
		kRovioPivotEEPROMRightLimitPosition((byte) 0x04),
		kRovioPivotEEPROMSoundVolume((byte) 0x06),
		kRovioPivotEEPROMPowerOnLEDRed((byte) 0x07),
		kRovioPivotEEPROMPowerOnLEDGreen((byte) 0x08),
		kRovioPivotEEPROMPowerOnLEDBlue((byte) 0x09),
		kRovioPivotEEPROMLeftRightCapSound((byte) 0x19),
		kRovioPivotEEPROMHomeCapSound((byte) 0x1A),
		kRovioPivotEEPROMLeftRightRemoteSound((byte) 0x1B),
		kRovioPivotEEPROMHomeRemoteSound((byte) 0x1C),
		kRovioPivotEEPROMPowerOffSound((byte) 0x18);
		
		/**
		 * Public, unlike most value fields here, so code outside the package can read the address
		 * byte.
		 */
		public byte value;
		
		kRovioPivotEEPROMAddress(byte value) {
			this.value = value;
		}
	}
	
	/**
	 * Two power-control argument bytes, 0 and 1, each equal to its ordinal.
	 */
	public enum kRovioPivotPowerControlValue {
		
		kRovioPivotSimplePowerDown((byte) 0),
		kRovioPivotReservedForLater((byte) 1);
	
		byte value;
		
		private kRovioPivotPowerControlValue(byte value) {
			this.value = value;
		}
	}
	
	/**
	 * Enabled is declared first yet carries 1, so its ordinal (0) and its value (1) differ. Use
	 * value when building bytes.
	 */
	public enum kRovioPivotCapSensorControlValue {
		
		kRovioPivotCapSensorControlEnabled((byte) 1),
		kRovioPivotCapSensorControlDisabled((byte) 0);
		
		byte value;
		
		private kRovioPivotCapSensorControlValue(byte value) {
			this.value = value;
		}
		
	}
	
	/**
	 * Codes 1, 2 and 4 are distinct powers of two. Declaration order does not follow them: Left is
	 * 4 and Right is 2.
	 */
	public enum kRovioPivotCapSensorButtonValues {

		kRovioPivotCapSensorButtonHome((byte) 1),
		kRovioPivotCapSensorButtonLeft((byte) 4),
		kRovioPivotCapSensorButtonRight((byte) 2);
		
		byte value;
		
		private kRovioPivotCapSensorButtonValues(byte value) {
			this.value = value;
		}
	}
	
	/**
	 * Past 9, each constant's hex digits repeat its decimal index, so the byte differs from the
	 * index: Sound10 is 0x10 (16) and Sound39 is 0x39 (57). No constant uses 0x0A to 0x0F.
	 */
	public enum kRovioPivotSoundIndex {
		
		kRovioPivotSound0((byte) 0x00),
		
		kRovioPivotSound1((byte) 0x01),
		kRovioPivotSound2((byte) 0x02),
		kRovioPivotSound3((byte) 0x03),
		kRovioPivotSound4((byte) 0x04),
		kRovioPivotSound5((byte) 0x05),
		kRovioPivotSound6((byte) 0x06),
		kRovioPivotSound7((byte) 0x07),
		kRovioPivotSound8((byte) 0x08),
		kRovioPivotSound9((byte) 0x09),
		
		kRovioPivotSound10((byte) 0x10),
		kRovioPivotSound11((byte) 0x11),
		kRovioPivotSound12((byte) 0x12),
		kRovioPivotSound13((byte) 0x13),
		kRovioPivotSound14((byte) 0x14),
		kRovioPivotSound15((byte) 0x15),
		kRovioPivotSound16((byte) 0x16),
		kRovioPivotSound17((byte) 0x17),
		kRovioPivotSound18((byte) 0x18),
		kRovioPivotSound19((byte) 0x19),
		
		kRovioPivotSound20((byte) 0x20),
		kRovioPivotSound21((byte) 0x21),
		kRovioPivotSound22((byte) 0x22),
		kRovioPivotSound23((byte) 0x23),
		kRovioPivotSound24((byte) 0x24),
		kRovioPivotSound25((byte) 0x25),
		kRovioPivotSound26((byte) 0x26),
		kRovioPivotSound27((byte) 0x27),
		kRovioPivotSound28((byte) 0x28),
		kRovioPivotSound29((byte) 0x29),
		
		kRovioPivotSound30((byte) 0x30),
		kRovioPivotSound31((byte) 0x31),
		kRovioPivotSound32((byte) 0x32),
		kRovioPivotSound33((byte) 0x33),
		kRovioPivotSound34((byte) 0x34),
		kRovioPivotSound35((byte) 0x35),
		kRovioPivotSound36((byte) 0x36),
		kRovioPivotSound37((byte) 0x37),
		kRovioPivotSound38((byte) 0x38),
		kRovioPivotSound39((byte) 0x39);
	
		/**
		 * Public, so callers outside the package can read the sound byte.
		 */
		public byte value;
		
		private kRovioPivotSoundIndex(byte value) {
			this.value = value;
		}
		
	}
	
	/**
	 * Button codes 1 to 6, each one more than its ordinal.
	 */
	public enum kRovioPivotIRRemoteButtonValue {
	
		kRovioPivotIRButtonTurnLeft((byte) 0x01),
		kRovioPivotIRButtonTurnRight((byte) 0x02),
		kRovioPivotIRButtonHome((byte) 0x03),
		kRovioPivotIRButtonOnOff((byte) 0x04),
		kRovioPivotIRButtonMute((byte) 0x05),
		kRovioPivotIRButtonCall((byte) 0x06);
		
		public byte value;
		
		private kRovioPivotIRRemoteButtonValue(byte value) {
			this.value = value;
		}
	}
	
	/**
	 * On is declared first with value 1, so its ordinal (0) and its value (1) differ.
	 */
	public enum kRovioPivotMuteSpeakerValue {
		
		kRovioPivotMuteSpeakerOn((byte) 1),
		kRovioPivotMuteSpeakerOff((byte) 0);
		
		byte value;
		
		private kRovioPivotMuteSpeakerValue(byte value) {
			this.value = value;
		}
	}
	
	/**
	 * LED modes 0 to 5, each equal to its ordinal.
	 */
	public enum kRovioPivotSetLEDRgbType {
	
		kRovioPivotSetLEDRgbOff((byte) 0x00),
		kRovioPivotSetLEDRgbOn((byte) 0x01),
		kRovioPivotSetLEDRgbFlash((byte) 0x02),
		kRovioPivotSetLEDRgbFlashIn((byte) 0x03),
		kRovioPivotSetLEDRgbFlashOut((byte) 0x04),
		kRovioPivotSetLEDRgbFlashInOut((byte) 0x05);
	
		byte value;
		
		private kRovioPivotSetLEDRgbType(byte value) {
			this.value = value;
		}
		
	}
	
	/**
	 * Pressed, held and released states map to 0, 1 and 2.
	 */
	public enum kRovioPivotIRRemoveButtonState {		
		kRovioPivotIRRemoveButtonPressed((byte) 0x00),
		kRovioPivotIRRemoveButtonHold((byte) 0x01),
		kRovioPivotIRRemoveButtonReleased((byte) 0x02);
		
		byte value;
		
		private kRovioPivotIRRemoveButtonState(byte value) {
			this.value = value;
		}
	}
	
	/**
	 * Uses the same six codes as kRovioPivotIRRemoteButtonValue except that Left and Right are
	 * swapped: here Left is 0x02 and Right is 0x01.
	 */
	public enum kRovioPivotIRRemoveButtonValues {
		
		kRovioPivotIRRemoveButtonLeft((byte) 0x02),
		kRovioPivotIRRemoveButtonRight((byte) 0x01),
		kRovioPivotIRRemoveButtonHome((byte) 0x03),
		kRovioPivotIRRemoveButtonOnOff((byte) 0x04),
		kRovioPivotIRRemoveButtonMute((byte) 0x05),
		kRovioPivotIRRemoveButtonCall((byte) 0x06);
		
		public byte value;
		
		private kRovioPivotIRRemoveButtonValues(byte value) {
			this.value = value;
		}
	}
	
	/**
	 * Follows the same hex-digit pattern as the sound indexes: Speed10 is 0x10 (16) and Speed24 is
	 * 0x24 (36).
	 */
	public enum kRovioPivotDriveSpeed {
		kRovioPivotDriveSpeed0((byte) 0x00),
		kRovioPivotDriveSpeed1((byte) 0x01),
		kRovioPivotDriveSpeed2((byte) 0x02),
		kRovioPivotDriveSpeed3((byte) 0x03),
		kRovioPivotDriveSpeed4((byte) 0x04),
		kRovioPivotDriveSpeed5((byte) 0x05),
		kRovioPivotDriveSpeed6((byte) 0x06),
		kRovioPivotDriveSpeed7((byte) 0x07),
		kRovioPivotDriveSpeed8((byte) 0x08),
		kRovioPivotDriveSpeed9((byte) 0x09),
		kRovioPivotDriveSpeed10((byte) 0x10),
		kRovioPivotDriveSpeed11((byte) 0x11),
		kRovioPivotDriveSpeed12((byte) 0x12),
		kRovioPivotDriveSpeed13((byte) 0x13),
		kRovioPivotDriveSpeed14((byte) 0x14),
		kRovioPivotDriveSpeed15((byte) 0x15),
		kRovioPivotDriveSpeed16((byte) 0x16),
		kRovioPivotDriveSpeed17((byte) 0x17),
		kRovioPivotDriveSpeed18((byte) 0x18),
		kRovioPivotDriveSpeed19((byte) 0x19),
		kRovioPivotDriveSpeed20((byte) 0x20),
		kRovioPivotDriveSpeed21((byte) 0x21),
		kRovioPivotDriveSpeed22((byte) 0x22),
		kRovioPivotDriveSpeed23((byte) 0x23),
		kRovioPivotDriveSpeed24((byte) 0x24);
		
		byte value;
		
		private kRovioPivotDriveSpeed(byte value) {
			this.value = value;
		}
		
	}
}

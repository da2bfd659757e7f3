/*
 * Encodes numbers lowest byte first: intToByteArray_Little(0x01020304) gives 04 03 02 01.
 */
package com.tutk.IOTC;

public class Packet {
	public static byte[] intToByteArray_Little(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24) };
	}

	public static byte[] longToByteArray_Little(long value) {
		byte[] result = new byte[8];
		for (int i = 0; i < 8; i++) {
			result[i] = (byte) (value >>> (8 * i));
		}
		return result;
	}
}

package com.jaltatec.library.utils;

/**
 * CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF, no reflection, no final XOR), the
 * checksum the device computes over received data.
 */
public class CRC {

	private CRC() {
	}

	/**
	 * @return the CRC of all of data, 0 to 0xFFFF; "123456789" gives 0x29B1
	 */
	public static int crc16_compute(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc = ((crc >>> 8) | (crc << 8)) & 0xFFFF;
			crc ^= b & 0xFF;
			crc ^= (crc & 0xFF) >> 4;
			crc ^= (crc << 12) & 0xFFFF;
			crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
		}
		return crc;
	}
}

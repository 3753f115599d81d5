package com.jaltatec.library.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte helpers for the BLE protocol. Multi-byte values are little-endian: the first byte is the
 * lowest.
 */
public class ByteUtil {

	private ByteUtil() {
	}

	/**
	 * Copies all of src into dest starting at destOffset.
	 */
	public static void copyBytesInto(byte[] dest, int destOffset, byte[] src) {
		System.arraycopy(src, 0, dest, destOffset, src.length);
	}

	/**
	 * Copies the first length bytes of src into dest starting at destOffset.
	 */
	public static void copyBytesInto(byte[] dest, int destOffset, byte[] src, int length) {
		System.arraycopy(src, 0, dest, destOffset, length);
	}

	public static void copyBytesInto(byte[] dest, int destOffset, byte[] src, int srcOffset, int length) {
		System.arraycopy(src, srcOffset, dest, destOffset, length);
	}

	/**
	 * @return the byte as an unsigned value, 0 to 255
	 */
	public static int getUInt(byte b) {
		return b & 0xFF;
	}

	public static int getUIntLessEndian(byte b0, byte b1) {
		return getUInt(b0) | getUInt(b1) << 8;
	}

	public static int getUIntLessEndian(byte b0, byte b1, byte b2) {
		return getUInt(b0) | getUInt(b1) << 8 | getUInt(b2) << 16;
	}

	/**
	 * Values of 0x80000000 and above come back negative; unsignedToSigned(value, 32) keeps them
	 * as the signed 32-bit number.
	 */
	public static int getUIntLessEndian(byte b0, byte b1, byte b2, byte b3) {
		return getUInt(b0) | getUInt(b1) << 8 | getUInt(b2) << 16 | getUInt(b3) << 24;
	}

	/**
	 * @return the low 8 bits of value
	 */
	public static byte getUINT8Byte(int value) {
		return (byte) value;
	}

	public static byte[] getUINT16Bytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	public static byte[] getUINT24Bytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16) };
	}

	public static byte[] getUINT32Bytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	public static byte[] getAsciiBytes(String str) {
		return str.getBytes(StandardCharsets.US_ASCII);
	}

	public static byte[] getUTF16LEBytes(String str) {
		return str.getBytes(StandardCharsets.UTF_16LE);
	}

	public static byte[] getBytes(String str, String charsetName) {
		return str.getBytes(Charset.forName(charsetName));
	}

	/**
	 * Decodes length bytes from offset as UTF-16LE. The text ends at the first NUL character, so
	 * the zero padding of a fixed-size field is dropped.
	 */
	public static String bytes2_UTF16LE_String(byte[] bytes, int offset, int length) {
		String str = new String(bytes, offset, length, StandardCharsets.UTF_16LE);
		int end = str.indexOf('\0');
		return end >= 0 ? str.substring(0, end) : str;
	}

	public static byte[] convertBytes(Byte[] bytes) {
		byte[] result = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			result[i] = bytes[i];
		}
		return result;
	}

	/**
	 * @return length elements from start; shorter when the array ends first
	 */
	public static byte[] subArray(byte[] array, int start, int length) {
		int from = Math.min(start, array.length);
		return Arrays.copyOfRange(array, from, Math.min(from + length, array.length));
	}

	public static String toHexString(byte b) {
		return String.format("%02X", b & 0xFF);
	}

	/**
	 * @return the bytes as hex pairs separated by spaces, e.g. "01 A0 FF"
	 */
	public static String toHexString(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(toHexString(bytes[i]));
		}
		return sb.toString();
	}

	public static String toHexString(int value) {
		return "0x" + Integer.toHexString(value).toUpperCase();
	}

	/**
	 * Reads the low bitCount bits of value as a two's complement number, e.g.
	 * unsignedToSigned(0xFFFF, 16) is -1.
	 */
	public static int unsignedToSigned(int value, int bitCount) {
		int shift = 32 - bitCount;
		return (value << shift) >> shift;
	}
}

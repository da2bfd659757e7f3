package com.tutk.IOTC;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One received video frame with its info block (FRAMEINFO_t, little-endian): codec id at 0, flags
 * at 2 (bit 0 marks a key frame), online number at 4, timestamp in ms at 12.
 */
public class AVFrame {
	final byte[] frmData;
	private final byte[] frameInfo;

	public AVFrame(byte[] data, int size, byte[] frameInfo) {
		// Only the first size bytes are copied, so the caller may reuse its receive buffer
		// afterwards.
		this.frmData = java.util.Arrays.copyOf(data, size);
		this.frameInfo = frameInfo.clone();
	}

	public boolean isIFrame() {
		return parseIfIFrame(frameInfo);
	}

	public long getTimeStamp() {
		// The mask reads the 32-bit field as unsigned: bytes FF FF FF FF give 4294967295, not -1.
		return ByteBuffer.wrap(frameInfo).order(ByteOrder.LITTLE_ENDIAN).getInt(12) & 0xFFFFFFFFL;
	}

	public static short parseCodecId(byte[] frameInfo) {
		return ByteBuffer.wrap(frameInfo).order(ByteOrder.LITTLE_ENDIAN).getShort(0);
	}

	public static byte parseOnlineNum(byte[] frameInfo) {
		return frameInfo[4];
	}

	public static boolean parseIfIFrame(byte[] frameInfo) {
		// Only bit 0 of the flags byte counts: 0x03 is a key frame, 0x02 is not.
		return (frameInfo[2] & 1) != 0;
	}
}

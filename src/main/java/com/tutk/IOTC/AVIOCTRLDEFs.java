package com.tutk.IOTC;

public class AVIOCTRLDEFs {
	/** Start or stop a channel's stream: the channel, then 4 reserved bytes. */
	public static class SMsgAVIoctrlAVStream {
		public static byte[] parseContent(int channel) {
			byte[] result = new byte[8];
			// Little-endian, so channel 1 gives 01 00 00 00. Bytes 4 to 7 stay zero as the
			// reserved field.
			System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
			return result;
		}
	}

	/** Tells the camera its first key frame arrived: the channel, then the record flag. */
	public static class SMsgAVIoctrlReceiveFirstIFrame {
		public static byte[] parseContent(int channel, int recordFlag) {
			byte[] result = new byte[8];
			System.arraycopy(Packet.intToByteArray_Little(channel), 0, result, 0, 4);
			// The record flag fills bytes 4 to 7, also little-endian.
			System.arraycopy(Packet.intToByteArray_Little(recordFlag), 0, result, 4, 4);
			return result;
		}
	}
}

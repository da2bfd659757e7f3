/*
 * IO-control type codes for getting and setting a device's time zone, with a builder for its fixed
 * 276-byte payload. The payload holds three ints at offsets 0, 4 and 8, a 256-byte time-zone
 * string at 12, four bytes of the time at 268 and dst_on at 272, so 268 + 4 + 4 = 276.
 */
package talvevik;

import com.tutk.IOTC.Packet;

public class AVIOCTRLDEFs_hx
{
    public static final int IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ_EXT = 0x0471;
    public static final int IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP_EXT = 0x0472;
    public static final int IOTYPE_USER_IPCAM_SET_TIMEZONE_REQ_EXT = 0x0473;
    public static final int IOTYPE_USER_IPCAM_SET_TIMEZONE_RESP_EXT = 0x0474;
    
    public static class SMsgAVIoctrlTimeZoneExt{
    	public int cbSize;
    	public int nIsSupportTimeZone;
    	public int nGMTDiff;
    	public byte[] szTimeZoneString = new byte[256];
    	public long local_utc_time;
    	public int dst_on;
    	

        /**
         * Zero-filled buffer of the full payload size, for a request that carries no data.
         */
        public static byte[] parseContent() {
            return new byte[276];

        }
        public static byte[] parseContent(int cbSize,int    nIsSupportTimeZone,int nGMTDiff,byte[] szTimeZoneString,long local_utc_time,int dst_on) {
        	byte[] result = new byte[276];
        	System.arraycopy(Packet.intToByteArray_Little(cbSize), 0, result, 0, 4);
        	System.arraycopy(Packet.intToByteArray_Little(nIsSupportTimeZone), 0, result, 4, 4);
        	System.arraycopy(Packet.intToByteArray_Little(nGMTDiff), 0, result, 8, 4);
        	// szTimeZoneString must be at most 256 bytes to stay inside its slot; a shorter array
        	// leaves the rest of the slot zero.
        	System.arraycopy(szTimeZoneString, 0, result, 12, szTimeZoneString.length);
        	// only the low 4 bytes of the time are sent
        	System.arraycopy(Packet.longToByteArray_Little(local_utc_time), 0, result, 268, 4);
        	System.arraycopy(Packet.intToByteArray_Little(dst_on), 0, result, 272, 4);
            return result;
        }
        
    }
    
    


	
}

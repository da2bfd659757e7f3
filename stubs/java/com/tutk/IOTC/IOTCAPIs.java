// Stand-in for the P2P library's session calls: the P2P network and the camera are a device, not
// rebuilt. Devices and clients live in this process; a device comes online with IOTC_Device_Login
// and is reported by IOTC_Lan_Search at this machine's loopback address.
package com.tutk.IOTC;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class IOTCAPIs {
	public static final int IOTC_ER_TIMEOUT = -13;
	public static final int IOTC_ER_CAN_NOT_FIND_DEVICE = -19;

	/** One device found by a LAN search. */
	public static class st_LanSearchInfo {
		public final String UID;
		public final String IP;

		st_LanSearchInfo(String uid, String ip) {
			UID = uid;
			IP = ip;
		}
	}

	static final Map<String, LinkedBlockingQueue<Integer>> devices = new ConcurrentHashMap<>();
	static final Map<Integer, String> sessions = new ConcurrentHashMap<>();
	private static final AtomicInteger nextSid = new AtomicInteger();

	/** A device comes online under its UID; its clients' sessions wait for IOTC_Listen. */
	public static int IOTC_Device_Login(String uid, String name, String password) {
		devices.putIfAbsent(uid, new LinkedBlockingQueue<Integer>());
		return 0;
	}

	/** Device side: the session of the next client that connected to a device, or IOTC_ER_TIMEOUT. */
	public static int IOTC_Listen(String uid, int timeoutMs) {
		LinkedBlockingQueue<Integer> pending = devices.get(uid);
		if (pending == null) {
			return IOTC_ER_CAN_NOT_FIND_DEVICE;
		}
		try {
			Integer sid = pending.poll(timeoutMs, TimeUnit.MILLISECONDS);
			return sid == null ? IOTC_ER_TIMEOUT : sid;
		} catch (InterruptedException e) {
			return IOTC_ER_TIMEOUT;
		}
	}

	public static int IOTC_Connect_ByUID(String uid) {
		LinkedBlockingQueue<Integer> pending = devices.get(uid);
		if (pending == null) {
			return IOTC_ER_CAN_NOT_FIND_DEVICE;
		}
		int sid = nextSid.getAndIncrement();
		sessions.put(sid, uid);
		pending.add(sid);
		return sid;
	}

	public static void IOTC_Session_Close(int sid) {
		sessions.remove(sid);
	}

	/**
	 * Returns at once with every logged-in device and ignores timeoutMs, unlike the real library,
	 * which waits up to that time for replies on the LAN.
	 */
	public static st_LanSearchInfo[] IOTC_Lan_Search(int[] num, int timeoutMs) {
		List<st_LanSearchInfo> found = new ArrayList<st_LanSearchInfo>();
		for (String uid : devices.keySet()) {
			found.add(new st_LanSearchInfo(uid, "127.0.0.1"));
		}
		num[0] = found.size();
		return found.toArray(new st_LanSearchInfo[0]);
	}

	/** Takes every device offline and closes every session and AV channel. */
	public static void IOTC_DeInitialize() {
		devices.clear();
		sessions.clear();
		AVAPIs.channels.clear();
		AVAPIs.bySessionChannel.clear();
	}
}

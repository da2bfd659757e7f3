package com.solnovan.command;

/** A device found on the LAN, or added to the device list: its UID and IP. */
public class SearchResult {
	public final String UID;
	public final String IP;

	public SearchResult(String UID, String IP) {
		this.UID = UID;
		this.IP = IP;
	}

	@Override
	public String toString() {
		// Two lines, UID over IP. A device added by hand shows an empty second line.
		return UID + "\n" + IP;
	}
}

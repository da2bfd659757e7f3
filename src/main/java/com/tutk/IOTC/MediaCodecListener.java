package com.tutk.IOTC;

/** Told when the MPEG-4 decoder has had no input buffer free for a while. */
public interface MediaCodecListener {
	void Unavailable();
}

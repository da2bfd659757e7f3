/*
 * Decodes MPEG-4 frames onto a Surface with a MediaCodec decoder on its own thread. Each pass of
 * the loop takes a frame from the static VideoFrameQueue and may drop it when decoding falls
 * behind. Otherwise it queues the frame into an input buffer and sleeps to pace frames against the
 * wall clock, then drains at most one output buffer to the surface and updates FPS and decode
 * counters. It shares retryFrame, currentFrame, the FPS fields and the playback-end flag with the
 * monitor. Calling stopRendering ends the loop, after which the decoder is released and waiters on
 * monitor.renderLock are woken.
 */
package com.tutk.IOTC;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.tutk.Logger.Glog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Timer;

final class VideoRenderThread extends Thread
  {
    MediaCodec decoder;
    private int VIDEO_WIDTH = 640;
    private int VIDEO_HEIGHT = 360;
    private Surface surface;
    /**
     * With baseSystemTime, this maps frame timestamps (ms) to wall-clock time; zero in either
     * means the baseline is not yet set.
     */
    long baseFrameTimestamp = 0L;
    long baseSystemTime = 0L;
    long sleepDelay = 0L;
    long lastCheckTime = 0;
    long elapsedTime = 0;
    long lastFrameTimestamp = 0;
    /**
     * How far playback runs behind the wall clock in ms; above 2000 non-I frames are dropped.
     */
    long timeLag = 0;
    int inputFailCount = 0;
    private Timer playbackTimer;

    /**
     * Volatile because stopRendering writes it from another thread while the loop reads it on
     * every pass.
     */
    volatile boolean running = false; 
    
	final MediaCodecMonitor_MPEG4 monitor; 
    
    public VideoRenderThread(MediaCodecMonitor_MPEG4 monitor, Surface surface)
    {
      this.monitor = monitor;
      this.surface = surface;
      running = true;
    }
    
    public final void stopRendering()
    {
      running = false;
    }
    
    public final void run()
    {
      ByteBuffer sps = null;
		if (this.monitor.inputSource != null)
			try {
				// If reading fails, sps stays null and the input-source branch below never queues
				// data.
				sps = MediaCodecMonitor_MPEG4.readInputBuffer(this.monitor.inputSource);
			} catch (IOException e) {
				Log.i("IOTCamera", "IOException");
			}
		
		Log.i("IOTCamera", "create Video Format");
		MediaFormat mVideoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_MPEG4, VIDEO_WIDTH, VIDEO_HEIGHT);

		try {
			decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_MPEG4);
		} catch (IOException e) {
			// Rethrows the checked IOException unchanged, ending the thread before any decoding.
			throw sneakyThrow(e);
		}
		decoder.configure(mVideoFormat, surface, null, 0);
		decoder.start();

		// Fetched once; the indices returned by dequeueInputBuffer index into this array.
		ByteBuffer inBuf[] = decoder.getInputBuffers();

		MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
		// A zero timeout makes both dequeue calls return at once, so the loop polls without
		// blocking.
		final long kTimeOutUs = 0;          

		boolean dropFrame = false;
		ByteBuffer inputBuf;
        
		while (running) 
		{			
			// notify the listener when input buffers stay unavailable too long
			if (inputFailCount > 20 && this.monitor.codecListener != null)
			{
				this.monitor.codecListener.Unavailable();
				inputFailCount = 0;
			}
			
			int index = 0;
			if (MediaCodecMonitor_MPEG4.VideoFrameQueue.getCount() > 0) 
			{
				// keep the pending frame when the last input attempt failed
				if ( !this.monitor.retryFrame )
				{
					this.monitor.currentFrame = MediaCodecMonitor_MPEG4.VideoFrameQueue.removeHead();
				}
				
				// Goes straight to the next pass, so no output buffer is drained on this one.
				if (this.monitor.currentFrame == null)
					continue;
				
				if (this.monitor.currentFrame != null) 
				{
					if ( !this.monitor.currentFrame.isIFrame() && timeLag > 2000)
					{
						long skipTime = this.monitor.currentFrame.getTimeStamp() - lastFrameTimestamp;
						
						Glog.I("IOTCamera", "case 1. low decode performance, drop " +  (this.monitor.currentFrame.isIFrame() ? "I" : "P") + " frame, skip time: " + 
								(this.monitor.currentFrame.getTimeStamp()-lastFrameTimestamp) + ", total skip: " + skipTime);
						lastFrameTimestamp = this.monitor.currentFrame.getTimeStamp();
						timeLag -= skipTime;
						dropFrame = true;
						
						// skip this frame
						continue;
						
					}
					else if ( !this.monitor.currentFrame.isIFrame() && dropFrame )
					{
						long skipTime = this.monitor.currentFrame.getTimeStamp() - lastFrameTimestamp;
						
						Glog.I("IOTCamera", "case 2. low decode performance, drop " +  (this.monitor.currentFrame.isIFrame() ? "I" : "P") + " frame, skip time: " + 
								(this.monitor.currentFrame.getTimeStamp()-lastFrameTimestamp) + ", total skip: " + skipTime);
						lastFrameTimestamp = this.monitor.currentFrame.getTimeStamp();
						timeLag -= skipTime;
						
						// skip this frame
						continue;
					}

					try
					{
						if ((this.monitor.inputSource == null) && (this.monitor.currentFrame != null)) 
						{
							index = decoder.dequeueInputBuffer(kTimeOutUs);
							
							if (index >= 0)
							{
								// reset input fail count
								inputFailCount = 0;
								dropFrame = false;
								
								// clean up flag
								this.monitor.retryFrame = false;
								
								inputBuf = inBuf[index];
								inputBuf.clear();					
								inputBuf.put(this.monitor.currentFrame.frmData);
				
								// Presentation time is 0; pacing comes from the sleep below
								// instead.
								decoder.queueInputBuffer(index, 0, this.monitor.currentFrame.frmData.length, 0, 0);
								
								if ( this.monitor.currentFrame != null && baseFrameTimestamp != 0 && baseSystemTime != 0 )
								{
									long currTime = System.currentTimeMillis();
									elapsedTime = currTime - lastCheckTime;
									// positive when the frame is ahead of the wall clock
									sleepDelay = ((this.monitor.currentFrame.getTimeStamp()-baseFrameTimestamp) + baseSystemTime) - currTime;
									
									timeLag = (sleepDelay * -1);
									
									if (sleepDelay >= 0)
									{
										// A gap of more than 1 s since the previous frame moves
										// the baseline to this frame, and a delay above 1000 ms is
										// cut to 33 ms.
										if ( (this.monitor.currentFrame.getTimeStamp() - lastFrameTimestamp) > 1000 )
										{
											baseFrameTimestamp = this.monitor.currentFrame.getTimeStamp();
											baseSystemTime = currTime;
											Log.i("IOTCamera", "RESET base timestamp");
											
											if ( sleepDelay > 1000 )
												sleepDelay = 33;
										}
										
										// sleep
										if ( sleepDelay > 1000 )		// sleep too long between 2 video frame, set max delay to 1000
											sleepDelay = 1000;	
										
										try {   
											Thread.sleep(sleepDelay);
										} catch (Exception e) {
										}
									}
									
									lastFrameTimestamp = this.monitor.currentFrame.getTimeStamp();
								}
								
								// initialize the base time
								if ( baseFrameTimestamp == 0 || baseSystemTime == 0 )
								{
									// Runs on the first queued frame; until then the pacing block
									// above is skipped.
									baseFrameTimestamp = this.monitor.currentFrame.getTimeStamp();
									lastFrameTimestamp = baseFrameTimestamp;
									baseSystemTime = System.currentTimeMillis();
									dropFrame = false;
								}
							}
							else		// input buffer not available, retry this frame
							{
								Glog.I("IOTCamera", "input buffer not available " + inputFailCount);
								
								// set the flag
								this.monitor.retryFrame = true;
								// Once this count exceeds 20, the listener is told at the top of
								// the loop and the count is reset.
								inputFailCount++;
							}
						}
						else if (this.monitor.inputSource != null)
						{
							// Frames from this path are queued without pacing or dropping.
							index = decoder.dequeueInputBuffer(kTimeOutUs);
							if ((index >= 0) && (sps != null) && (MediaCodecMonitor_MPEG4.VideoFrameQueue.getCount() > 0)) 
							{
								inputBuf = inBuf[index];
								inputBuf.clear();					
								inputBuf.put(this.monitor.currentFrame.frmData);
								decoder.queueInputBuffer(index, 0, this.monitor.currentFrame.frmData.length, 0, 0);
							}
						}
					}
					catch (Exception ex)
					{
						Glog.I("IOTCamera", "dequeueInputBuffer err");
						inputFailCount++;
						this.monitor.retryFrame = true;
					}	
				}
			}

			try
			{
				// At most one output buffer is drained per pass.
				int outputIndex = decoder.dequeueOutputBuffer(videoBufferInfo, kTimeOutUs);
				if (outputIndex >= 0) 
				{
					// calculate fps
					long currTime = System.currentTimeMillis();
					// Each window of at least 1000 ms copies the frames rendered into keepFPS and
					// restarts drawFPS; the frame rendered now counts toward the new window.
					if (currTime - this.monitor.lastFpsTime >= 1000L) 
					{
						this.monitor.lastFpsTime = currTime;
						MediaCodecMonitor_MPEG4.keepFPS = MediaCodecMonitor_MPEG4.drawFPS;
						MediaCodecMonitor_MPEG4.drawFPS = 0;
					}
					
					// Passing true renders the buffer to the configured surface.
					decoder.releaseOutputBuffer(outputIndex, true);
					
					MediaCodecMonitor_MPEG4.drawFPS++;
					this.monitor.decodeCount++;
					MediaCodecMonitor_MPEG4.mDecodeCount_temp = this.monitor.decodeCount;
					
					if ( this.monitor.waitPlaybackEnd == true )
					{
						Glog.I("videoCanvas", "5 sec count backward begin.");
						this.monitor.startPlaybackCountdown();
						
						// Every rendered frame while waitPlaybackEnd is set starts a countdown and
						// schedules a check 5 s later, all on this thread's one timer.
						if (playbackTimer == null) playbackTimer = new Timer();
						playbackTimer.schedule(new PlaybackEndCheckTask(this), 5000L);
					}
				}
				else if ( outputIndex != MediaCodec.INFO_TRY_AGAIN_LATER )
				{
					if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						Log.i("IOTCamera", "decoder output buffers changed");
					} else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						MediaFormat newFormat = decoder.getOutputFormat();
						// If either key is absent, the exception is swallowed by the catch below
						// and the previous values stay.
						this.monitor.outputStride = newFormat.getInteger("stride");
						this.monitor.outputHeight = newFormat.getInteger("height");
						Log.i("IOTCamera", "decoder output format changed: w:" + this.monitor.outputStride + ",h:" + this.monitor.outputHeight + "  =>" + newFormat);
					} else if (outputIndex < 0) {
						Log.e("IOTCamera", "unexpected result from decoder.dequeueOutputBuffer: " + outputIndex);
					}
				} 
			}
			catch (IllegalStateException ex)
			{
			} 			
			catch (Exception ex)
			{
			}
		}	// while (running) 
    
		// Decoder teardown happens on this thread, then renderLock waiters are notified so a
		// thread waiting for the shutdown can continue.
		decoder.stop();
		decoder.release();
		decoder = null;
		
		synchronized (this.monitor.renderLock) {
			this.monitor.renderLock.notifyAll();
		}
		System.out.println("===ThreadRender exit===");
    }				// public final void run()

    // rethrows a checked exception unchanged out of run()
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
      // Generic erasure makes the cast unchecked, so a checked exception escapes without a throws
      // clause; the RuntimeException return type lets callers write throw.
      throw (T) thrown;
    }
  }

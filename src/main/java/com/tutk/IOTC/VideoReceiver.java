/*
 * Runs the video receive loop for one camera channel on its own thread. It first waits until the
 * camera session and the AV channel index are valid. It then queues a stream request and keeps
 * pulling frames with AVAPIs.avRecvFrameData2 into one reused buffer. Codec 79 frames become
 * bitmaps, codec 76 and 78 frames go raw to MediaCodec listeners (78 also feeds recording), and an
 * FFmpeg decoder turns a frame into an RGB_565 bitmap only when a snapshot or first-frame picture
 * is wanted. stopThread ends the loop, after which the stream is stopped and the decoder is
 * released on another thread; most state lives in the shared Camera and CameraSession objects.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.codec.avc.FFmpegDecoder;
import com.tutk.Logger.Glog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;

final class VideoReceiver
extends Thread {
    /**
     * Width reported by the last decodeToBuffer call; zero means the decoder produced no picture.
     */
    private int decodedWidth;
    private int decodedHeight;
    /**
     * Direct copy of the frame being decoded, because the native decoder reads from a ByteBuffer;
     * it is allocated again at the frame's size for each decode.
     */
    private ByteBuffer byteBuffer;
    /**
     * Last decoded picture; it is recycled before being replaced, and the same object is also
     * published as the session's lastFrame.
     */
    private Bitmap decodedBitmap;
    final Camera camera;
    private volatile boolean isRunning = false;
    /**
     * Native decoder handle from FFmpegDecoder.create2, 0 until one is created; it is passed to
     * DecoderReleaseTask when the loop ends.
     */
    private long decoderHandle = 0L;
    private long reserved = 0L;
    private int decoderCodecId = FFmpegDecoder.CODEC_ID_H264;
    /**
     * Makes sure the 4098 io-control is sent once for this thread, on the first codec 76 I-frame.
     */
    private boolean sendFirstIFrame = true;
    /**
     * While true, the next decoded codec 79 frame is also forwarded raw to MediaCodec listeners;
     * it is cleared after that frame and set again by the codec 76 and 78 paths.
     */
    private boolean forwardToMediaCodec = true;
    private CameraSession session;

    public VideoReceiver(Camera camera, CameraSession cameraSession) {
        this.camera = camera;
        this.session = cameraSession;
        // Set here, not in run, so that a stopThread called before run begins is not undone.
        this.isRunning = true;
    }

    /**
     * Only clears the flag; run notices it at the top of its next loop pass, so the thread ends
     * after any sleep or receive call in progress.
     */
    public final void stopThread() {
        this.isRunning = false;
    }

    @Override
    public final void run() {
        Log.i("IOTCamera", "===ThreadRecvVideo start===");
        System.gc();
        // wait until the session and the AV channel are ready
        while (this.isRunning && (this.camera.sessionId < 0 || this.session.getAvIndex() < 0)) {
            try {
                // Waits on camera.lockObject with a 100 ms timeout, so the condition is checked
                // again even when nobody calls notify.
                synchronized (this.camera.lockObject) {
                    this.camera.lockObject.wait(100L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.session.receivedBytes = 0;
        // One receive buffer reused for every frame; only the first frameSize bytes of it are
        // valid after each receive.
        byte[] frameData = new byte[4147200];
        // Frame header that AVFrame parses for the codec id, online count and I-frame flag.
        byte[] frameInfo = new byte[24];
        int[] frameNumber = new int[1];
        int frameTotal = 0;
        int frameLost = 0;
        byte onlineNum = 0;
        // Starting value chosen so a P-frame is accepted only if its number is 268435456; e.g. a
        // first P-frame numbered 0 is dropped, and frames keep being dropped until an I-frame
        // resets lastFrameNo.
        long lastFrameNo = 268435455L;
        long lastStatTime = System.currentTimeMillis();
        int[] actualFrameSize = new int[1];
        int[] expectedFrameSize = new int[1];
        int[] actualFrameInfoSize = new int[1];
        int[] outWidth = new int[1];
        int[] outHeight = new int[1];
        // Stays 0 until a decoder is created, and creation is tried on every received frame until
        // then.
        int decoderReady = 0;
        this.camera.receivedFrameCount = 0;
        // Options used only for codec 79 decoding at the JPEG branch; inTempStorage gives
        // BitmapFactory a 16 KB scratch buffer that is reused for every decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = Camera.computeSampleSize(options, -1, 819200);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inDither = false;
        options.inPurgeable = true;
        options.inTempStorage = new byte[16384];
        // Discards frames queued or buffered before this thread began, so playback starts from
        // fresh data.
        this.session.pendingQueue.removeAll();
        if (this.camera.sessionId >= 0 && this.session.getAvIndex() >= 0) {
            AVAPIs.avClientCleanBuf(this.session.getAvIndex());
        }
        int keyFrameSeen;
        ByteBuffer outputBuffer;
        // Both branches set the same values; the only difference is that the 511 stream request is
        // queued when the session is valid and the thread is still running, which pairs with the
        // 767 request queued after the loop.
        if (this.isRunning && this.camera.sessionId >= 0 && this.session.getAvIndex() >= 0) {
            this.session.ioCtrlQueue.enqueue(this.session.getAvIndex(), 511, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(this.session.getChannel()));
            keyFrameSeen = 0;
            outputBuffer = null;
        } else {
            keyFrameSeen = 0;
            outputBuffer = null;
        }
        while (this.isRunning) {
            // Allocated inside the loop so an OutOfMemoryError can be retried after gc and a 1 s
            // sleep; 8,294,400 bytes equals 1920*1080*4, matching the size given to create2.
            if (outputBuffer == null) {
                try {
                    outputBuffer = ByteBuffer.allocateDirect(8294400);
                } catch (OutOfMemoryError e) {
                    Glog.D("MediaCodec ByteBuffer allocate", "OutOfMemoryError" + e);
                    System.gc();
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                    continue;
                }
            }
            // When VideoFrameQueue has entries, one is removed and dropped on each pass; the pass
            // is skipped if that removal yields null or the session or AV index is no longer
            // valid.
            if (this.session.VideoFrameQueue.getCount() > 0 && this.session.VideoFrameQueue.removeHead() == null || this.camera.sessionId < 0 || this.session.getAvIndex() < 0) continue;
            // report statistics once per second
            if (System.currentTimeMillis() - lastStatTime > 1000L) {
                lastStatTime = System.currentTimeMillis();
                for (int i = 0; i < this.camera.listeners.size(); ++i) {
                    this.camera.listeners.get(i).receiveFrameInfo(this.camera, this.session.getChannel(), (this.session.extraReceivedBytes + this.session.receivedBytes) * 8 / 1024, this.session.frameCount, onlineNum, frameTotal, frameLost);
                }
                this.session.extraReceivedBytes = 0;
                this.session.receivedBytes = 0;
                this.session.frameCount = 0;
            }
            // Returns the frame length on success or a negative AVAPIs error code; the size and
            // info counts come back through the one-element arrays.
            int frameSize = AVAPIs.avRecvFrameData2(this.session.getAvIndex(), frameData, frameData.length, actualFrameSize, expectedFrameSize, frameInfo, frameInfo.length, actualFrameInfoSize, frameNumber);
            if (frameSize < 0) {
                // AV_ER_DATA_NOREADY: no frame is ready yet, so the loop polls again after 4 ms.
                if (frameSize == AVAPIs.AV_ER_DATA_NOREADY) {
                    try {
                        Thread.sleep(4L);
                    } catch (InterruptedException interruptedException) {
                        interruptedException.printStackTrace();
                    }
                    continue;
                }
                // -20003 and -20014 count as lost frames in the statistics.
                // AV_ER_BUFPARA_MAXSIZE_INSUFF and -20013 retry at once, and any other error
                // sleeps 4 ms first.
                if (frameSize != AVAPIs.AV_ER_BUFPARA_MAXSIZE_INSUFF) {
                    if (frameSize == -20003) {
                        ++frameTotal;
                        ++frameLost;
                        Log.i("IOTCamera", "AV_ER_MEM_INSUFF");
                    } else if (frameSize == -20014) {
                        Log.i("IOTCamera", "AV_ER_LOSED_THIS_FRAME");
                        ++frameTotal;
                        ++frameLost;
                    } else if (frameSize != -20013) {
                        try {
                            Thread.sleep(4L);
                        } catch (Exception e) {}
                    }
                }
                // Every error path drops the pass, so no frame data is handled after a failed
                // receive.
                continue;
            }
            this.session.receivedBytes += actualFrameSize[0];
            ++frameTotal;
            short frameCodecId = AVFrame.parseCodecId(frameInfo);
            // Stores the latest codec id in a static field of Camera, shared by every Camera
            // instance.
            Camera.nCodecId_temp = frameCodecId;
            onlineNum = AVFrame.parseOnlineNum(frameInfo);
            // The decoder is sized for 1920x1080 and uses MPEG4 for codec 76 and H264 otherwise; a
            // zero handle counts as failure, leaving decoderReady at 0 so creation is tried again
            // on the next frame.
            if (decoderReady == 0) {
                int[] decoderIndexOut = new int[1];
                int decoderResult = -1;
                try {
                    synchronized (this.camera.lockObject) {
                        this.decoderCodecId = FFmpegDecoder.CODEC_ID_H264;
                        if (frameCodecId == 76) {
                            this.decoderCodecId = FFmpegDecoder.CODEC_ID_MPEG4;
                        }
                        this.decoderHandle = FFmpegDecoder.create2(1920, 1080, 16, 4, this.decoderCodecId);
                        decoderResult = (int)this.decoderHandle;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (decoderResult == 0) {
                    this.session.decoderIndex = -1;
                } else {
                    this.session.decoderIndex = decoderIndexOut[0];
                    decoderReady = 1;
                }
                // Set on every creation attempt, so the next decode pass produces a first-frame
                // bitmap.
                this.camera.needFirstFrameBitmap = true;
            }
            // Codec 78 skips this block and reaches the code after it; codec 79 and 76 are handled
            // inside, and any other codec is dropped at the final continue.
            if (frameCodecId != 78) {
                // JPEG frames are decoded straight to bitmaps
                if (frameCodecId == 79) {
                    // Counted before decoding, while session.frameCount and the FPS counters grow
                    // only when a bitmap is produced.
                    ++this.camera.receivedFrameCount;
                    try {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(frameData, 0, frameSize, options);
                        if (bitmap != null) {
                            ++this.session.frameCount;
                            ++Camera.nFlow_total_FPS_count;
                            ++Camera.nFlow_total_FPS_count_noClear;
                            ++this.camera.decodedFrameCount;
                            for (int i = 0; i < this.camera.listeners.size(); ++i) {
                                IRegisterIOTCListener listener = this.camera.listeners.get(i);
                                listener.receiveFrameData(this.camera, this.session.getChannel(), bitmap);
                                if (this.forwardToMediaCodec) {
                                    listener.receiveFrameDataForMediaCodec(this.camera, this.session.getChannel(), frameData, frameSize, frameNumber[0], frameInfo, AVFrame.parseIfIFrame(frameInfo), frameCodecId);
                                }
                            }
                            this.forwardToMediaCodec = false;
                            this.session.lastFrame = bitmap;
                            Camera.view_Width = bitmap.getWidth();
                            Camera.view_Height = bitmap.getHeight();
                            // The snapshot uses this JPEG bitmap; onSnapshotTaken runs whether or
                            // not saveSnapshot reports success.
                            if (this.camera.snapshotRequested) {
                                this.camera.snapshotBitmap = bitmap;
                                if (this.camera.saveSnapshot(this.camera.snapshotBitmap)) {
                                    this.camera.snapshotListener.OnSnapshotComplete();
                                }
                                this.camera.onSnapshotTaken();
                            }
                        }
                        try {
                            // Runs after every codec 79 frame, including failed decodes, so JPEG
                            // frames are handled at most about 31 times per second (1000 / 32).
                            Thread.sleep(32L);
                        } catch (InterruptedException interruptedException) {
                            interruptedException.printStackTrace();
                        }
                        continue;
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }
                if (frameCodecId == 76) {
                    if (AVFrame.parseIfIFrame(frameInfo) && this.sendFirstIFrame) {
                        this.camera.sendIOCtrl(this.session.sessionChannel, 4098, AVIOCTRLDEFs.SMsgAVIoctrlReceiveFirstIFrame.parseContent(this.session.sessionChannel, 0));
                        this.sendFirstIFrame = false;
                    }
                    // A frame is kept if it is an I-frame or directly follows the last kept one;
                    // e.g. after 100, frame 102 is dropped, and so are later P-frames, since
                    // lastFrameNo stays 100 until an I-frame comes.
                    if (AVFrame.parseIfIFrame(frameInfo) || frameNumber[0] == 1L + lastFrameNo) {
                        lastFrameNo = frameNumber[0];
                        ++this.session.frameCount;
                        ++this.camera.receivedFrameCount;
                        for (int i = 0; i < this.camera.listeners.size(); ++i) {
                            this.camera.listeners.get(i).receiveFrameDataForMediaCodec(this.camera, this.session.getChannel(), frameData, frameSize, frameNumber[0], frameInfo, AVFrame.parseIfIFrame(frameInfo), frameCodecId);
                        }
                        this.forwardToMediaCodec = true;
                    } else {
                        Log.i("IOTCamera", "Incorrect frame no(" + frameNumber[0] + "), prev:" + lastFrameNo + " -> drop frame");
                    }
                    // Records that an I-frame has arrived since the last decode attempt; every
                    // decode attempt resets it to 0.
                    if (AVFrame.parseIfIFrame(frameInfo)) {
                        keyFrameSeen = 1;
                    }
                    // By operator precedence this decodes when a key frame was seen and a snapshot
                    // is requested, or whenever a first-frame bitmap is needed, even before any
                    // key frame.
                    if (keyFrameSeen != 0 && this.camera.snapshotRequested || this.camera.needFirstFrameBitmap) {
                        byte[] frameCopy = new byte[frameSize];
                        System.arraycopy(frameData, 0, frameCopy, 0, frameSize);
                        this.byteBuffer = ByteBuffer.allocateDirect(frameCopy.length);
                        this.byteBuffer.put(frameCopy);
                        // Zeroed first so that a decoder that outputs nothing leaves a zero size,
                        // which skips bitmap creation.
                        outWidth[0] = 0;
                        outHeight[0] = 0;
                        FFmpegDecoder.decodeToBuffer(this.decoderHandle, this.byteBuffer, 0, frameCopy.length, outputBuffer, outWidth, outHeight);
                        this.decodedWidth = outWidth[0];
                        this.decodedHeight = outHeight[0];
                        if (this.decodedWidth != 0 && this.decodedHeight != 0) {
                            Camera.view_Width = this.decodedWidth;
                            Camera.view_Height = this.decodedHeight;
                            System.gc();
                            if (this.decodedBitmap != null) {
                                this.decodedBitmap.recycle();
                            }
                            // The outputBuffer is rewound because copyPixelsFromBuffer reads from
                            // the buffer's current position.
                            this.decodedBitmap = Bitmap.createBitmap(this.decodedWidth, this.decodedHeight, Bitmap.Config.RGB_565);
                            ((Buffer)outputBuffer).rewind();
                            this.decodedBitmap.copyPixelsFromBuffer(outputBuffer);
                            if (this.camera.snapshotBitmap != null) {
                                this.camera.snapshotBitmap.recycle();
                            }
                            this.camera.snapshotBitmap = this.decodedBitmap;
                            this.session.lastFrame = this.decodedBitmap;
                            // A first-frame bitmap is only stored; a snapshot request is also
                            // saved, and the listener is notified if the save succeeds.
                            if (!this.camera.needFirstFrameBitmap) {
                                if (this.camera.saveSnapshot(this.camera.snapshotBitmap)) {
                                    this.camera.snapshotListener.OnSnapshotComplete();
                                }
                                this.camera.onSnapshotTaken();
                                keyFrameSeen = 0;
                                continue;
                            }
                            this.camera.needFirstFrameBitmap = false;
                            keyFrameSeen = 0;
                            continue;
                        }
                        // No picture came out, so the flag is reset and the next I-frame triggers
                        // another attempt.
                        keyFrameSeen = 0;
                    }
                }
                continue;
            }
            // Codec 78 path: the same sequence check as codec 76, and accepted frames also go to
            // the recorder.
            if (AVFrame.parseIfIFrame(frameInfo) || frameNumber[0] == 1L + lastFrameNo) {
                lastFrameNo = frameNumber[0];
                ++this.session.frameCount;
                ++this.camera.receivedFrameCount;
                for (int i = 0; i < this.camera.listeners.size(); ++i) {
                    this.camera.listeners.get(i).receiveFrameDataForMediaCodec(this.camera, this.session.getChannel(), frameData, frameSize, frameNumber[0], frameInfo, AVFrame.parseIfIFrame(frameInfo), frameCodecId);
                }
                this.forwardToMediaCodec = true;
                this.camera.codec_ID_for_recording = frameCodecId;
                if (this.camera.isRecording) {
                    if (AVFrame.parseIfIFrame(frameInfo)) {
                        this.camera.onRecordingKeyFrame();
                    }
                    long now = System.currentTimeMillis();
                    // Interval passed to the recorder, with a 50 ms default; e.g. a 40 ms gap
                    // stays 40, while a 3000 ms gap, a zero gap or a negative lastRecordFrameTime
                    // becomes 50.
                    int frameInterval = (int)(now - this.camera.lastRecordFrameTime);
                    if (frameInterval <= 0 || frameInterval > 2000 || this.camera.lastRecordFrameTime < 0L) {
                        frameInterval = 50;
                    }
                    this.camera.lastRecordFrameTime = now;
                    this.camera.recordVideoFrame(frameData, 0, frameSize, frameInterval);
                }
            } else {
                Log.i("IOTCamera", "Incorrect frame no(" + frameNumber[0] + "), prev:" + lastFrameNo + " -> drop frame");
            }
            if (AVFrame.parseIfIFrame(frameInfo)) {
                keyFrameSeen = 1;
            }
            // Same trigger as the codec 76 branch, written negated: keep looping unless a key
            // frame plus snapshot request, or a first-frame need, is pending.
            if ((keyFrameSeen == 0 || !this.camera.snapshotRequested) && !this.camera.needFirstFrameBitmap) continue;
            byte[] frameCopy = new byte[frameSize];
            System.arraycopy(frameData, 0, frameCopy, 0, frameSize);
            this.byteBuffer = ByteBuffer.allocateDirect(frameCopy.length);
            this.byteBuffer.put(frameCopy);
            outWidth[0] = 0;
            outHeight[0] = 0;
            FFmpegDecoder.decodeToBuffer(this.decoderHandle, this.byteBuffer, 0, frameCopy.length, outputBuffer, outWidth, outHeight);
            if (outputBuffer == null) break;
            this.decodedWidth = outWidth[0];
            this.decodedHeight = outHeight[0];
            if (this.decodedWidth != 0 && this.decodedHeight != 0) {
                Camera.view_Width = this.decodedWidth;
                Camera.view_Height = this.decodedHeight;
                System.gc();
                if (this.decodedBitmap != null) {
                    this.decodedBitmap.recycle();
                }
                // Bitmap creation sits in a try block so an OutOfMemoryError is logged, followed
                // by gc, and the loop continues without a picture.
                try {
                    this.decodedBitmap = Bitmap.createBitmap(this.decodedWidth, this.decodedHeight, Bitmap.Config.RGB_565);
                    ((Buffer)outputBuffer).rewind();
                    this.decodedBitmap.copyPixelsFromBuffer(outputBuffer);
                    // Unlike the codec 76 path, snapshotBitmap is not replaced here; saveSnapshot
                    // receives the decoded bitmap directly.
                    this.session.lastFrame = this.decodedBitmap;
                    if (!this.camera.needFirstFrameBitmap) {
                        if (this.camera.saveSnapshot(this.decodedBitmap)) {
                            this.camera.snapshotListener.OnSnapshotComplete();
                        }
                        this.camera.onSnapshotTaken();
                        keyFrameSeen = 0;
                        continue;
                    }
                    this.camera.needFirstFrameBitmap = false;
                    keyFrameSeen = 0;
                    continue;
                } catch (OutOfMemoryError e) {
                    Glog.D("snapshot create bmp", "thread: " + this.getName() + "OutOfMemoryError" + e);
                    System.gc();
                    keyFrameSeen = 0;
                    continue;
                }
            }
            keyFrameSeen = 0;
        }
        // After the loop, queued frames are dropped and, if the session is still valid, the 767
        // request is queued to stop the stream.
        this.session.VideoFrameQueue.removeAll();
        if (this.camera.sessionId >= 0 && this.session.getAvIndex() >= 0) {
            this.session.ioCtrlQueue.enqueue(this.session.getAvIndex(), 767, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(this.session.getChannel()));
        }
        try {
            // Looks up a cleaner method on frameData by reflection and calls clean on its result;
            // each reflective exception is only printed.
            Method cleanerMethod = frameData.getClass().getMethod("cleaner");
            cleanerMethod.setAccessible(true);
            try {
                Object cleaner = cleanerMethod.invoke(frameData);
                Method cleanMethod = cleaner.getClass().getMethod("clean");
                cleanMethod.setAccessible(true);
                cleanMethod.invoke(cleaner);
            }
            catch (IllegalArgumentException illegalArgumentException) {
                illegalArgumentException.printStackTrace();
            }
            catch (IllegalAccessException illegalAccessException) {
                illegalAccessException.printStackTrace();
            }
            catch (InvocationTargetException invocationTargetException) {
                invocationTargetException.printStackTrace();
            }
        }
        catch (NoSuchMethodException noSuchMethodException) {
            noSuchMethodException.printStackTrace();
        }
        // The decoder is released on a new thread running DecoderReleaseTask, so run can return
        // without waiting for the native release.
        if (this.decoderHandle != -1L) {
            new Thread(new DecoderReleaseTask(this, this.decoderHandle)).start();
        }
        this.forwardToMediaCodec = true;
        Log.i("IOTCamera", "===ThreadRecvVideo exit===");
    }

}

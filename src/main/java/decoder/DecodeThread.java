/*
 * Turns each frame payload into a displayable image, either a JPEG (payload starting FF D8,
 * decoded by the platform) or an MPEG-4 I-VOP (headers parsed into the static HeaderState fields,
 * then decoded by the shared Mpeg4Core). Frames reach decode either through the run loop or
 * directly from submit, and decode holds the core's lock so the two paths never interleave. A
 * decoded picture's pixels and image go to the canvas, and its size and timings go to
 * LogoResources. The canvas is then told to repaint. Any failure is reported as a numeric error
 * code instead.
 */
package decoder;

import javax.microedition.lcdui.Image;

import dataframe.Frame;
import dataframe.Info;
import main.LiveVideoCanvas;
import sys.ErrorState;
import sys.LogoResources;

/**
 * Decodes the newest submitted frame on a worker thread and shows it on the canvas. While paused,
 * a submitted frame is decoded at once on the caller's thread.
 */
public final class DecodeThread implements Runnable {
    private final LiveVideoCanvas canvas;
    private final Mpeg4Core core = new Mpeg4Core();
    /**
     * The loop compares this with its own thread, so setting it to null or to a newer thread makes
     * an older loop return at its next check.
     */
    private Thread worker = null;
    /**
     * Holds at most one frame: a newer submit overwrites one not yet taken, so frames are dropped
     * rather than queued.
     */
    private Frame pending = null;
    private boolean paused = false;
    /**
     * The picture size the core's buffers were last allocated for; reset sets it to 0, so a later
     * frame of a different size allocates again.
     */
    private int width = 0;
    private int height = 0;

    public DecodeThread(LiveVideoCanvas canvas) {
        this.canvas = canvas;
    }

    /** Starts a new worker; one left from an earlier stream ends at its next look. */
    public synchronized void start() {
        worker = new Thread(this);
        worker.start();
    }

    /**
     * Clearing worker and waking the loop makes it return without decoding; a decode already under
     * way still completes.
     */
    public synchronized void tryStop() {
        worker = null;
        pending = null;
        notifyAll();
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void resume() {
        paused = false;
    }

    /** Drops a pending frame and forgets the picture size. */
    public synchronized void reset() {
        pending = null;
        width = 0;
        height = 0;
    }

    /** Replaces a frame not yet decoded. */
    public void submit(Frame frame) {
        // Only the check and the handoff hold this lock; a paused caller decodes outside it, so
        // submit, pause and the other methods on this lock are not held up by that decode.
        synchronized (this) {
            if (!paused) {
                pending = frame;
                notifyAll();
                return;
            }
        }
        decode(frame);
    }

    public void run() {
        Thread self = Thread.currentThread();
        while (true) {
            Frame frame;
            synchronized (this) {
                try {
                    // Waits again after a wakeup that brought neither a frame nor a change of
                    // worker.
                    while (worker == self && pending == null) {
                        wait();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                // Checked before taking the frame, so a loop replaced by start returns and leaves
                // pending for the new worker.
                if (worker != self) {
                    return;
                }
                frame = pending;
                pending = null;
            }
            // Decoding outside this monitor lets submit replace pending while this frame is
            // decoded.
            decode(frame);
        }
    }

    private void decode(Frame frame) {
        // Serialises worker and paused-caller decodes, since both use the one core and the static
        // HeaderState fields.
        synchronized (core) {
            long begin = System.currentTimeMillis();
            byte[] data = frame.getPayload();
            // A payload shorter than 4 bytes is reported as code 1, and nothing on the canvas
            // changes.
            if (data == null || data.length < 4) {
                fail(1);
                return;
            }
            int w;
            int h;
            int[] pixels;
            Image image;
            // FF D8 is the JPEG start-of-image marker; any other start is parsed as MPEG-4.
            if ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
                try {
                    image = Image.createImage(data, 0, data.length);
                } catch (Exception e) {
                    fail(5);
                    return;
                }
                w = image.getWidth();
                h = image.getHeight();
                pixels = new int[w * h];
                image.getRGB(pixels, 0, w, 0, 0, w, h);
            } else {
                try {
                    if (!HeaderState.readHeaders(data)) {
                        fail(2);
                        return;
                    }
                    // Buffers are reallocated only when the header's size differs from the last
                    // one.
                    if (HeaderState.width != width || HeaderState.height != height) {
                        core.allocateBuffers();
                        width = HeaderState.width;
                        height = HeaderState.height;
                    }
                    core.decodeMacroblocks(data);
                    w = width;
                    h = height;
                    // Large pictures are scaled down: width up to 352 is kept, otherwise height up
                    // to 288 halves only the width, else both halve. Example: 704x240 gives
                    // 352x240, 704x576 gives 352x288.
                    if (width <= 352) {
                        pixels = new int[w * h];
                        core.toArgbFull(pixels);
                    } else if (height <= 288) {
                        w = width / 2;
                        pixels = new int[w * h];
                        core.toArgbHalfWidth(pixels);
                    } else {
                        w = width / 2;
                        h = height / 2;
                        pixels = new int[w * h];
                        core.toArgbQuarter(pixels);
                    }
                    // Alpha is ignored, so the pixels are drawn opaque.
                    image = Image.createRGBImage(pixels, w, h, false);
                } catch (Exception e) {
                    fail(3);
                    return;
                }
            }
            // The canvas fields and sizes are set before updateFrame, which runs last.
            canvas.pixels = pixels;
            canvas.image = image;
            LogoResources.imageWidth = w;
            LogoResources.imageHeight = h;
            Info info = frame.getInfo();
            // The time is multiplied as a long, so the factor of 1000 cannot overflow an int.
            canvas.setTimeAndFlag(info.getTime() * 1000L, info.getRecordFlag());
            // decodeTime spans from entry to here; resizeTime is the time spent in updateFrame.
            long decoded = System.currentTimeMillis();
            LogoResources.decodeTime = decoded - begin;
            canvas.updateFrame();
            LogoResources.resizeTime = System.currentTimeMillis() - decoded;
        }
    }

    /**
     * Codes used here: 1 too-short payload, 2 no I-VOP found, 3 exception in MPEG-4 decoding, 5
     * JPEG the platform could not read.
     */
    private void fail(int code) {
        ErrorState.reportError(code);
        canvas.checkStatus();
    }
}

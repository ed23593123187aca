/*
 * Checks the video decoder against a recorded clip. A helper cuts out the clip's first picture,
 * wraps it as a DVR frame and hands it to a paused DecodeThread, and the canvas pixels are then
 * compared with reference luma. Other tests cover the parsed headers, the frame size and check
 * byte, the Decimal constant and the error codes for bad input. ErrorState is static and shared,
 * so it is cleared after each test.
 */
package decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;

import dataframe.Frame;
import dataframe.Info;
import dvr.DvrServer;
import main.Emulator;
import main.LiveVideoCanvas;
import sys.ErrorState;

/** Live video decoding: the clip's first picture as the stream hands it on. */
public class DecodeTest {

    /**
     * Returns the clip up to, but not including, the next 00 00 01 B0 byte run found from index 4
     * on. With no such run the scan runs off the end and throws.
     */
    private static byte[] firstPicture() throws Exception {
        byte[] clip = Files.readAllBytes(Paths.get("stubs", "clip.m4v"));
        for (int i = 4; ; i++) {
            if (clip[i] == 0 && clip[i + 1] == 0 && clip[i + 2] == 1 && (clip[i + 3] & 0xFF) == 0xB0) {
                return java.util.Arrays.copyOf(clip, i);
            }
        }
    }

    private static Frame frame(byte[] picture) {
        byte[] bytes = DvrServer.frame(picture, 1700000000L, false);
        return new Frame(new Info(bytes, 0), bytes);
    }

    private static DecodeThread pausedDecoder(LiveVideoCanvas canvas) {
        DecodeThread decoder = new DecodeThread(canvas);
        decoder.pause();
        return decoder;
    }

    @After
    public void clear() {
        ErrorState.clearError();
    }

    @Test
    public void decodedLumaMatchesTheReferenceDecoder() throws Exception {
        LiveVideoCanvas canvas = new LiveVideoCanvas(Emulator.midlet(), null);
        pausedDecoder(canvas).submit(frame(firstPicture()));
        // One byte per pixel for a 352 by 240 picture; the read loops because a single read may
        // return fewer bytes.
        byte[] reference = new byte[352 * 240];
        try (InputStream in = new GZIPInputStream(getClass().getResourceAsStream("/clip-y.gray.gz"))) {
            for (int n = 0; n < reference.length; ) {
                n += in.read(reference, n, reference.length - n);
            }
        }
        assertEquals(reference.length, canvas.pixels.length);
        double difference = 0;
        for (int i = 0; i < reference.length; i++) {
            int p = canvas.pixels[i];
            // Luma is computed from RGB with weights 0.299, 0.587 and 0.114, and the mean absolute
            // difference over all pixels must stay below one level.
            double luma = 0.299 * (p >> 16 & 255) + 0.587 * (p >> 8 & 255) + 0.114 * (p & 255);
            difference += Math.abs(luma - (reference[i] & 255));
        }
        assertTrue("mean difference " + difference / reference.length, difference / reference.length < 1);
        assertEquals(352, canvas.image.getWidth());
    }

    @Test
    public void headersGiveSizeQuantAndThreshold() throws Exception {
        byte[] picture = firstPicture();
        assertTrue(HeaderState.readHeaders(picture));
        assertEquals(352, HeaderState.width);
        assertEquals(240, HeaderState.height);
        assertEquals(4, HeaderState.quant);
        // intra_dc_vlc_thr 0: the DC VLC at every QP
        assertEquals(32, HeaderState.dcThreshold);
    }

    @Test
    public void frameHeaderGivesItsSizeOrRejectsTheFrame() {
        byte[] large = DvrServer.frame(new byte[150000], 1700000000L, false);
        // A 150000-byte payload gives a size of 150032, so the frame header adds 32 bytes.
        assertEquals(150032, new Info(large, 0).getSize());
        // a check byte that no longer matches
        large[15] ^= 1;
        assertNull(new Frame(large).getPayload());
    }

    @Test
    public void piKeepsItsDigitsAfterBeingMultiplied() {
        assertEquals("3.141592653589793238", Decimal.PI.toString());
    }

    @Test
    public void missingPayloadAndNonPictureAreReported() throws Exception {
        LiveVideoCanvas canvas = new LiveVideoCanvas(Emulator.midlet(), null);
        // A frame with no payload reports code 1, and one whose bytes are not a picture reports
        // code 2.
        pausedDecoder(canvas).submit(new Frame(null));
        assertEquals(1, ErrorState.getErrorCode());
        ErrorState.clearError();
        pausedDecoder(canvas).submit(frame("not a picture at all".getBytes()));
        assertEquals(2, ErrorState.getErrorCode());
    }
}

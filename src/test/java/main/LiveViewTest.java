/*
 * Each test logs in to the live view from menu entry 0 and drives the canvas with keys, pointer
 * events and its private commands, reading private state by reflection. DvrServer reports dome
 * moves and open sessions. The live helper keeps the canvas in a field so the @After step can end
 * the stream before the next test logs in.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import dvr.DvrServer;
import sys.ErrorState;
import sys.LogoResources;

/** The live view: video, channels, zoom, PTZ, snapshots and exit. */
public class LiveViewTest {
    private LiveVideoCanvas canvas;

    private LiveVideoCanvas live(String channel) throws Exception {
        Emulator.login(0, "" + Emulator.dvrPort(), channel, "admin", "admin");
        canvas = Emulator.waitFor(LiveVideoCanvas.class);
        // the title marks the new stream: a frame in decoding at the last Exit may still land
        Emulator.until("first frame", () -> canvas.message != null && canvas.hasFrame);
        return canvas;
    }

    private void command(String name) throws Exception {
        // Commands are private fields of the canvas, read by name.
        canvas.commandAction((Command) Emulator.get(canvas, name), canvas);
    }

    private void key(int gameAction) {
        // Turns a game action into this device's key code, so the canvas receives a real key
        // press.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    @After
    public void exit() throws Exception {
        DvrServer dvr = Emulator.dvr();
        // Skipped when the test never opened the canvas.
        if (canvas != null) {
            // Exit, from the main menu, stops the stream, whose end closes the session on the DVR
            command("mainMenuCommand");
            command("exitCommand");
            Emulator.until("session closed", () -> dvr.sessionCount() == 0);
        }
    }

    @Test
    public void liveVideoShowsTheChannelWithTitleAndStatistics() throws Exception {
        live("1");
        assertEquals("Gate", canvas.message);
        assertEquals(352, LogoResources.imageWidth);
        assertEquals(240, LogoResources.imageHeight);
        // The assertion after this six-key sequence expects it to have turned the statistics
        // display on.
        int[] sequence = {Canvas.LEFT, Canvas.RIGHT, Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN};
        for (int action : sequence) {
            key(action);
        }
        assertTrue((Boolean) Emulator.get(canvas, "showStats"));
        // LogoResources holds static counters; the test waits for more than two decoded frames and
        // a nonzero decode time.
        Emulator.until("frames counted", () -> LogoResources.frameCount > 2 && LogoResources.decodeTime > 0);
    }

    @Test
    public void channelWithoutCameraShowsNoVideo() throws Exception {
        Emulator.login(0, "" + Emulator.dvrPort(), "4", "admin", "admin");
        canvas = Emulator.waitFor(LiveVideoCanvas.class);
        // Channel 4 has no camera, so code 41 is set and the stream task ends on its own.
        Emulator.until("no video", () -> ErrorState.getErrorCode() == 41);
        assertEquals("No video on channel", ErrorState.getErrorText());
        Emulator.until("stream ended", () -> !((http.StreamDownloader) Emulator.get(canvas, "httpTask")).isActive());
    }

    @Test
    public void channelSwitchFromMenuAndKeys() throws Exception {
        live("1");
        command("channelCommand");
        // The second entry of the channel menu selects channel 2, titled Dome.
        canvas.commandAction(((Command[]) Emulator.get(canvas, "channelCommands"))[1], canvas);
        Emulator.until("channel 2", () -> "Dome".equals(canvas.message) && canvas.hasFrame);
        // Star followed by a digit switches to that channel.
        canvas.keyPressed('*');
        canvas.keyPressed('3');
        // the IP camera sends JPEG pictures of its own size
        Emulator.until("channel 3", () -> canvas.hasFrame && LogoResources.imageWidth == 320);
        assertEquals("IP Camera", canvas.message);
    }

    @Test
    public void zoomAlignAndPan() throws Exception {
        live("1");
        int fitted = canvas.frameBuffer.getWidth();
        canvas.keyPressed('#');
        key(Canvas.UP);
        assertTrue(canvas.frameBuffer.getWidth() > fitted);
        int zoomed = canvas.frameBuffer.getWidth();
        // Zooming centres the picture, so panX is half the excess width; for example, 480 wide in
        // a 240 view gives 120.
        assertEquals((zoomed - canvas.viewport.getWidth()) / 2, (int) (Integer) Emulator.get(canvas, "panX"));
        key(Canvas.LEFT);
        // LEFT aligns to the left edge with alignMode 7 and panX 0; key 9 then moves panX to the
        // full excess.
        assertEquals(7, (int) (Integer) Emulator.get(canvas, "alignMode"));
        assertEquals(0, (int) (Integer) Emulator.get(canvas, "panX"));
        canvas.keyPressed('9');
        assertEquals(zoomed - canvas.viewport.getWidth(), (int) (Integer) Emulator.get(canvas, "panX"));
        canvas.pointerPressed(50, 50);
        canvas.pointerDragged(60, 50);
        // Dragging 10 pixels right sets alignMode -1 and takes 10 off panX.
        assertEquals(-1, (int) (Integer) Emulator.get(canvas, "alignMode"));
        assertEquals(zoomed - canvas.viewport.getWidth() - 10, (int) (Integer) Emulator.get(canvas, "panX"));
        command("zoomAutoCommand");
        // Auto zoom gives back the fitted width.
        assertEquals(fitted, canvas.frameBuffer.getWidth());
    }

    @Test
    public void domeCommandsReachTheDvrFollowedByStop() throws Exception {
        DvrServer dvr = Emulator.dvr();
        live("2");
        // Key 0 and iris open reach the DVR as IrisOpen and then a STOP; the test waits for the
        // client to go idle before sending UP.
        canvas.keyPressed('0');
        command("irisOpenCommand");
        Emulator.until("iris open", () -> "IrisOpen".equals(dvr.domeMove(2)));
        Emulator.until("stop", () -> "STOP".equals(dvr.domeMove(2)));
        Emulator.until("idle", () -> !http.DvrClient.isBusy());
        key(Canvas.UP);
        Emulator.until("up", () -> "UP".equals(dvr.domeMove(2)));
        Emulator.until("stop", () -> "STOP".equals(dvr.domeMove(2)));
    }

    @Test
    public void snapshotIsStoredInTheRecordStore() throws Exception {
        live("1");
        // the picture dragged 10 pixels left in the zoom menu: its right edge is inside the view
        canvas.keyPressed('#');
        canvas.pointerPressed(50, 50);
        canvas.pointerDragged(40, 50);
        command("mainMenuCommand");
        // listRecordStores gives null when no store exists, which counts as 0.
        int before = RecordStore.listRecordStores() == null ? 0 : RecordStore.listRecordStores().length;
        command("snapshotCommand");
        Emulator.until("stored", () -> RecordStore.listRecordStores() != null
                && RecordStore.listRecordStores().length == before + 1);
        // Record 1 of snapshot0 holds the BMP. Its width, little-endian at bytes 18 and 19, is the
        // view width less the 10 dragged pixels.
        RecordStore store = RecordStore.openRecordStore("snapshot0", false);
        byte[] bmp = store.getRecord(1);
        store.closeRecordStore();
        assertEquals('B', bmp[0]);
        assertEquals('M', bmp[1]);
        assertEquals(canvas.viewport.getWidth() - 10, bmp[18] & 0xFF | (bmp[19] & 0xFF) << 8);
        assertFalse(ErrorState.hasError());
        // Deleting the store keeps the starting count the same for later runs.
        RecordStore.deleteRecordStore("snapshot0");
    }
}

/*
 * Writes two BMP snapshots into record stores, opens the Snapshot Viewer from the main menu and
 * checks the list order, the picture on the canvas, turning and zooming it, and deleting one
 * store. Each snapshot has a red top row, and its other rows are blue in snapshot8 and green in
 * snapshot7, so each step can tell which snapshot it sees.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import save.SnapshotEncoder;

/** Stored snapshots listed newest first, played, turned and deleted. */
public class SnapshotViewerTest {

    /**
     * Builds a 60x40 picture whose first 60 pixels (the top row) are red and whose other pixels
     * are the given color. It is encoded with type 1, the BMP form that SnapshotEncoderTest reads
     * back, and stored as the only record of a new record store.
     */
    private static void store(String name, int color) throws Exception {
        int[] argb = new int[60 * 40];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = i < 60 ? 0xFFFF0000 : color;
        }
        byte[] bmp = SnapshotEncoder.encode(argb, 60, 40, 1);
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(bmp, 0, bmp.length);
        store.closeRecordStore();
    }

    @Test
    public void listPlayTurnAndDelete() throws Exception {
        DVRMobileViewMIDlet midlet = Emulator.midlet();
        store("snapshot7", 0xFF00FF00);
        // The pause keeps the two stores apart in time, so newest-first order puts snapshot8
        // first.
        Thread.sleep(20);
        store("snapshot8", 0xFF0000FF);
        List menu = Emulator.get(midlet, "mainList");
        // Index 4 of the main menu is Snapshot Viewer.
        menu.setSelectedIndex(4, true);
        midlet.commandAction(List.SELECT_COMMAND, menu);
        SnapshotList viewer = Emulator.waitFor(SnapshotList.class);
        assertEquals(2, viewer.size());
        String[] names = Emulator.get(viewer, "names");
        assertEquals("snapshot8", names[0]);

        viewer.setSelectedIndex(0, true);
        viewer.commandAction(List.SELECT_COMMAND, viewer);
        LiveVideoCanvas canvas = Emulator.waitFor(LiveVideoCanvas.class);
        Emulator.until("shown", () -> canvas.hasFrame && canvas.image.getWidth() == 60);
        // 60 * 39 is the first pixel of the bottom row, blue in snapshot8; the OR with 0xFF000000
        // ignores alpha.
        assertEquals(0xFF0000FF, canvas.pixels[60 * 39] | 0xFF000000);
        canvas.commandAction((Command) Emulator.get(canvas, "rotateCommand"), canvas);
        // turned: the red top row is now at the bottom
        assertEquals(0xFFFF0000, canvas.pixels[60 * 39] | 0xFF000000);
        int before = canvas.frameBuffer.getWidth();
        canvas.keyPressed(canvas.getKeyCode(javax.microedition.lcdui.Canvas.UP));
        // Pressing UP makes the frame buffer wider.
        assertTrue(canvas.frameBuffer.getWidth() > before);
        canvas.commandAction((Command) Emulator.get(canvas, "exitCommand"), canvas);
        Emulator.waitFor(SnapshotList.class);

        // Back on the list, index 1 is snapshot7.
        viewer.setSelectedIndex(1, true);
        viewer.commandAction((Command) Emulator.get(viewer, "deleteCommand"), viewer);
        Emulator.until("deleted", () -> viewer.size() == 1);
        for (String name : RecordStore.listRecordStores()) {
            // Deleting the entry also deletes its record store.
            assertTrue(!name.equals("snapshot7"));
        }
        // Removes the other store so later runs start without it.
        RecordStore.deleteRecordStore("snapshot8");
    }
}

/*
 * Drives the event browser through the UI. After login from menu entry 2, the list shows the pages
 * of a batch, and selecting one shows a window of events. Commands then move between windows and
 * batches before an event is played and the session closed. The second test sets the event
 * screen's channel filter for one login only.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;

import dvr.DvrServer;

/** Events in pages of 100, windows of 20, batches of 1000, and playing one. */
public class EventPlaybackTest {

    @Test
    public void browseEventPagesAndPlayAnEvent() throws Exception {
        DvrServer dvr = Emulator.dvr();
        Emulator.login(2, "" + Emulator.dvrPort(), "", "admin", "admin");
        EventPlayback events = Emulator.waitFor(EventPlayback.class);
        List list = Emulator.waitFor(List.class);
        // A batch of 1000 events makes 10 pages of 100.
        Emulator.until("pages", () -> list.size() == 10);
        assertTrue(list.getString(0).startsWith("List "));
        String firstBatch = list.getString(0);

        list.setSelectedIndex(0, true);
        events.commandAction(List.SELECT_COMMAND, list);
        assertEquals("Event 1 - 20, Max - 100", list.getTitle());
        assertEquals(20, list.size());
        events.commandAction(events.next20Command, list);
        assertEquals("Event 21 - 40, Max - 100", list.getTitle());
        // From 21-40, the first press returns to 1-20 and the second wraps to 81-100.
        events.commandAction(events.prev20Command, list);
        events.commandAction(events.prev20Command, list);
        // before the first window comes the last
        assertEquals("Event 81 - 100, Max - 100", list.getTitle());
        // Back returns from the window to the 10 pages.
        events.commandAction(events.backCommand, list);
        assertEquals(10, list.size());

        events.commandAction(events.next1000Command, list);
        // A new batch shows as its first row changing, and the previous-batch command must bring
        // that same first row back.
        Emulator.until("next batch", () -> list.size() == 10 && !list.getString(0).equals(firstBatch));
        events.commandAction(events.prev1000Command, list);
        Emulator.until("first batch", () -> list.size() == 10 && list.getString(0).equals(firstBatch));

        list.setSelectedIndex(0, true);
        events.commandAction(events.okCommand, list);
        list.setSelectedIndex(0, true);
        // Pressing OK on the first row twice ends on the video canvas showing the event.
        events.commandAction(events.okCommand, list);
        LiveVideoCanvas canvas = Emulator.waitFor(LiveVideoCanvas.class);
        Emulator.until("event played", () -> canvas.message != null && canvas.hasFrame);
        // the first event: motion on channel 2, index 1
        assertEquals("Dome", canvas.message);
        assertEquals('M', (char) (Character) Emulator.get(canvas, "playbackMode"));
        assertEquals(1, (int) (Integer) Emulator.get(canvas, "playbackFlag"));
        canvas.commandAction((Command) Emulator.get(canvas, "exitCommand"), canvas);
        Emulator.until("session closed", () -> dvr.sessionCount() == 0);
    }

    @Test
    public void channelFilterKeepsEveryEventOfTheChannel() throws Exception {
        DvrServer dvr = Emulator.dvr();
        // The screen is reached by reflection through the MIDlet's login screen, so the filter is
        // set before logging in.
        EventPlayback events = Emulator.get(Emulator.get(Emulator.midlet(), "loginScreen"), "eventScreen");
        // 250 of the first 1000 events are on channel 2; the batch's last row is on channel 4
        events.channelFilter = 2;
        try {
            Emulator.login(2, "" + Emulator.dvrPort(), "", "admin", "admin");
            List list = Emulator.waitFor(List.class);
            // 250 events make 3 pages: 100, 100 and 50.
            Emulator.until("pages", () -> list.size() == 3);
            list.setSelectedIndex(2, true);
            events.commandAction(List.SELECT_COMMAND, list);
            // The third page starts at event 201, and the maximum shown is the filtered 250.
            assertEquals("Event 201 - 220, Max - 250", list.getTitle());
            events.commandAction(events.backCommand, list);
            events.commandAction(events.backCommand, list);
            Emulator.until("session closed", () -> dvr.sessionCount() == 0);
        } finally {
            // The screen outlives the test within the emulator, so the filter is reset even when
            // an assertion fails.
            events.channelFilter = 0;
        }
    }
}

/*
 * Checks normal playback end to end: a login opens the playback form, which fills in the recorded
 * span from the DVR, and OK with a time picked in its DateField either starts the video canvas at
 * that time or, outside the span, gives the code 43 alert. Each of the three attempts logs in
 * afresh through open.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import dvr.DvrServer;
import http.DvrClient;
import sys.ErrorState;

/** Normal playback from a time picked inside the recorded span. */
public class PlaybackTest {

    private PlaybackForm open() throws Exception {
        Emulator.login(1, "" + Emulator.dvrPort(), "1", "admin", "admin");
        PlaybackForm form = Emulator.waitFor(PlaybackForm.class);
        // The form has its five items only after the recorded span has arrived.
        Emulator.until("recorded span", () -> form.size() == 5);
        return form;
    }

    @Test
    public void timeInsideTheSpanPlaysAndOnePastTheEndIsRefused() throws Exception {
        DvrServer dvr = Emulator.dvr();
        PlaybackForm form = open();
        assertEquals("From:", ((StringItem) form.get(0)).getLabel());
        long start = DvrClient.getStartTime();
        assertTrue(DvrClient.getEndTime() - start >= 24 * 3600);
        DateField picker = (DateField) form.get(4);
        // DvrClient times are in seconds and DateField in milliseconds, hence the factor 1000; the
        // picker starts at the span's start.
        assertEquals(start * 1000, picker.getDate().getTime());

        picker.setDate(new Date((start + 3600) * 1000));
        form.commandAction(form.okCommand, form);
        LiveVideoCanvas canvas = Emulator.waitFor(LiveVideoCanvas.class);
        Emulator.until("played", () -> canvas.message != null && canvas.hasFrame);
        Date shown = Emulator.get(canvas, "date");
        // The date on screen advances as frames arrive, but it must stay less than 30 seconds past
        // the picked time.
        assertTrue(shown.getTime() / 1000 - (start + 3600) < 30);
        // The canvas keeps the exact picked time, one hour after the start.
        assertEquals(start + 3600, (long) (Long) Emulator.get(canvas, "playbackTime"));
        canvas.commandAction((Command) Emulator.get(canvas, "exitCommand"), canvas);
        Emulator.until("session closed", () -> dvr.sessionCount() == 0);

        form = open();
        ((DateField) form.get(4)).setDate(new Date((DvrClient.getEndTime() + 60) * 1000));
        form.commandAction(form.okCommand, form);
        // A minute past the end is refused before any video starts.
        assertEquals("Out of playback time, code = 43", Emulator.alertText());
        ErrorState.clearError();

        form = open();
        ((DateField) form.get(4)).setDate(new Date((DvrClient.getStartTime() - 3600) * 1000));
        form.commandAction(form.okCommand, form);
        // An hour before the start is refused with the same code.
        assertEquals("Out of playback time, code = 43", Emulator.alertText());
        ErrorState.clearError();
    }
}

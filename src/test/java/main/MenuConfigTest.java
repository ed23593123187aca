/*
 * Drives the settings screen through the emulator against the DVR server: each test logs in, walks
 * menu lists by their entry text, edits items on a slot form and sends them with OK, then checks
 * the value now in the server's table or the alert text. The field menu is set by open and used by
 * pick, send and the @After close, so every test must call open first. After each test, close
 * backs out until the depth is zero and presses Back once more, so the next test starts with no
 * session open.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import dvr.DvrServer;
import sys.ErrorState;

/** The DVR's settings browsed, edited as admin and sent. */
public class MenuConfigTest {
    private MenuConfigForm menu;

    /**
     * Logs in with the user name as the password on the emulator's DVR port, reads the
     * configScreen member of the result and waits until its menuList is on screen. The root list
     * is returned so callers can pick from it.
     */
    private List open(String user) throws Exception {
        menu = Emulator.get(Emulator.login(3, "" + Emulator.dvrPort(), "", user, user), "configScreen");
        List root = Emulator.get(menu, "menuList");
        Emulator.until("root menu", () -> Emulator.current() == root);
        return root;
    }

    /**
     * Matches the entry by exact text, selects it and fires SELECT_COMMAND as a tap would; an
     * entry that isn't listed fails with its name in the message.
     */
    private void pick(List list, String entry) throws Exception {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                menu.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError(entry + " not listed");
    }

    private Form form() throws Exception {
        // Each picked leaf shows its items on a SlotForm, so this waits for one to be current and
        // returns it.
        return Emulator.waitFor(MenuConfigForm.SlotForm.class);
    }

    private void send() throws Exception {
        // The outcome is read by the caller, either from the server's table or from an alert.
        menu.commandAction(menu.okCommand, form());
    }

    @After
    public void close() throws Exception {
        ErrorState.clearError();
        DvrServer dvr = Emulator.dvr();
        // A test whose send already closed the session skips the backing out.
        if (dvr.sessionCount() > 0) {
            // Back to the root and Back again ends the session
            for (int i = 0; i < 5 && (Integer) Emulator.get(menu, "depth") > 0; i++) {
                menu.commandAction(menu.backCommand, Emulator.current());
            }
            // At depth zero this Back leaves the root menu, and the wait below fails the run if
            // the session never closes.
            menu.commandAction(menu.backCommand, Emulator.current());
            Emulator.until("session closed", () -> dvr.sessionCount() == 0);
        }
    }

    @Test
    public void editIsSentAndSeenOnTheNextVisit() throws Exception {
        DvrServer dvr = Emulator.dvr();
        List root = open("admin");
        // The admin's root menu has four entries, with System first.
        assertEquals(4, root.size());
        assertEquals("System", root.getString(0));
        pick(root, "System");
        Form system = form();
        assertEquals("DVR Name", ((TextField) system.get(0)).getLabel());
        // Item 3's label shows the 10 to 600 second range that badValuesAreRefused relies on.
        assertEquals("Key Lock Time(10-600 sec)", ((TextField) system.get(3)).getLabel());
        assertEquals("NTSC", ((ChoiceGroup) system.get(4)).getString(0));
        assertEquals("don't support on mobile", ((StringItem) system.get(7)).getText());
        ((TextField) system.get(0)).setString("GateDVR");
        send();
        // The server row holding the new name shows the send went through, and the session count
        // reaching zero means the next open logs in afresh.
        Emulator.until("sent", () -> "GateDVR".equals(dvr.tableValue("DVR Name")));
        Emulator.until("closed", () -> dvr.sessionCount() == 0);

        pick(open("admin"), "System");
        // On the new visit the form is filled from the server again and shows the sent name.
        assertEquals("GateDVR", ((TextField) form().get(0)).getString());
    }

    @Test
    public void badValuesAreRefused() throws Exception {
        pick(open("admin"), "System");
        Form system = form();
        ((TextField) system.get(3)).setString("5");
        send();
        // 5 is below the lower bound of 10, so the form refuses it with this alert.
        assertEquals("the input for Key Lock Time = 5 is out of range", Emulator.alertText());
        // the alert dismissed
        Display.getDisplay(Emulator.midlet()).setCurrent(system);
        // Confirms the slot form is back on screen before the next edit.
        Emulator.waitFor(MenuConfigForm.SlotForm.class);
        ((TextField) system.get(3)).setString("30");
        ((TextField) system.get(0)).setString("Gate DVR");
        send();
        // 30 now passes the range check, but the space in the name causes the second refusal.
        assertEquals("The value input can't have an empty space", Emulator.alertText());
    }

    @Test
    public void dayAndNightTimesMayNotOverlap() throws Exception {
        pick(open("admin"), "Record");
        // Record leads to a plain List of sub-entries rather than a slot form.
        List record = Emulator.waitFor(List.class);
        assertEquals("Schedule", record.getString(0));
        assertTrue(record.getString(2).equals("ezRecord Setup"));
        pick(record, "Schedule");
        Form schedule = form();
        // 17:00 starts the night inside the day (06:00 to 18:00)
        ((DateField) schedule.get(2)).setDate(new Date(17 * 3600 * 1000L));
        send();
        assertEquals("no overlapping between day time setup and night time setup", Emulator.alertText());
    }

    @Test
    public void channelPeriodAndAlertPickers() throws Exception {
        DvrServer dvr = Emulator.dvr();
        pick(open("admin"), "Record");
        pick(Emulator.waitFor(List.class), "Per Camera Config");
        List channels = Emulator.get(menu, "channelList");
        Emulator.until("channel list", () -> Emulator.current() == channels);
        // One row per DVR channel, four here.
        assertEquals(4, channels.size());
        assertEquals("CH 2", channels.getString(1));
        pick(channels, "CH 2");
        List periods = Emulator.get(menu, "periodList");
        Emulator.until("period list", () -> Emulator.current() == periods);
        pick(periods, "Night");
        ChoiceGroup pps = (ChoiceGroup) form().get(0);
        assertEquals("Normal PPS", pps.getLabel());
        // 30 PPS for the block's four cameras would pass its share of the total
        assertEquals(7, pps.size());
        // The option shown before editing reads 5.
        assertEquals("5", pps.getString(pps.getSelectedIndex()));
        pps.setSelectedIndex(5, true);
        send();
        // Of the row's twelve values only the fifth changes, the one written by this channel and
        // period; the other eleven stay 3.
        Emulator.until("sent", () -> "3,3,3,3,5,3,3,3,3,3,3,3".equals(dvr.tableValue("Normal PPS")));
        Emulator.until("closed", () -> dvr.sessionCount() == 0);

        pick(open("admin"), "Alarm");
        List sets = Emulator.get(menu, "alertList");
        Emulator.until("alert sets", () -> Emulator.current() == sets);
        assertEquals("Set 2", sets.getString(1));
        pick(sets, "Set 2");
        // the list after the alert pick is read as a list, not as another alert pick
        List alarm = Emulator.get(menu, "menuList");
        Emulator.until("alarm list", () -> Emulator.current() == alarm);
        pick(alarm, "Alarm Input");
        // The first item of Set 2's Alarm Input form shows the value stored on the server, 20.
        assertEquals("20", ((TextField) form().get(0)).getString());
    }

    @Test
    public void readOnlyItemsAreShownAndNotSent() throws Exception {
        DvrServer dvr = Emulator.dvr();
        pick(open("admin"), "Date");
        Form date = form();
        // an empty read-only text, a read-only choice of its current option and a read-only time
        assertEquals("", ((TextField) date.get(12)).getString());
        assertEquals("24H", ((ChoiceGroup) date.get(13)).getString(0));
        ((ChoiceGroup) date.get(1)).setSelectedIndex(0, true);
        send();
        // Selecting option 0 of item 1 sends Daylight Saving as 0.
        Emulator.until("sent", () -> "0".equals(dvr.tableValue("Daylight Saving")));
        // Time Format still reads 1 after the send, which shows that the read-only choice was not
        // sent.
        assertEquals("1", dvr.tableValue("Time Format"));
    }

    @Test
    public void plainUserCannotSend() throws Exception {
        pick(open("user"), "System");
        form();
        // After a plain user's login the form's okEnabled flag stays false.
        assertFalse((Boolean) Emulator.get(menu, "okEnabled"));
    }
}

/*
 * Drives the login form in the emulator. Invalid port and channel values are refused with an
 * alert, and the form stays the MIDlet's login screen. DVR refusals appear as alerts or error
 * codes on the live screen. A new form must then start with the values of the previous login.
 */
package main;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;

import dvr.DvrServer;
import sys.ErrorState;

/** The login form's checks, the DVR's refusals and the remembered settings. */
public class LoginTest {

    @After
    public void clear() {
        ErrorState.clearError();
    }

    /**
     * Checks that the form is still the login screen, then returns its title and the alert text
     * joined by a colon.
     */
    private static String refused(String port, String channel) throws Exception {
        LoginForm form = Emulator.login(0, port, channel, "admin", "admin");
        String text = Emulator.alertText();
        assertEquals(form, Emulator.get(Emulator.midlet(), "loginScreen"));
        return form.getTitle() + ": " + text;
    }

    @Test
    public void formRefusesBadPortAndChannel() throws Exception {
        // Ports 0 and 70000 fall outside 1 to 65535, and channel 17 is past 16.
        assertEquals("To Fixed: port number: Please check port number, it should between 1 to 65535 or left it empty",
                refused("0", "1"));
        assertEquals("To Fixed: port number: Please check port number, it should between 1 to 65535 or left it empty",
                refused("70000", "1"));
        assertEquals("To Fixed: channel number: Please check channel number, it must between 1 to 16",
                refused("" + Emulator.dvrPort(), "17"));
    }

    private static LiveVideoCanvas live(String channel, String password) throws Exception {
        Emulator.login(0, "" + Emulator.dvrPort(), channel, "admin", password);
        // The live screen is read by reflection, without waiting for it to show.
        return Emulator.get(Emulator.midlet(), "liveScreen");
    }

    private static void exit(LiveVideoCanvas canvas) throws Exception {
        DvrServer dvr = Emulator.dvr();
        canvas.commandAction((Command) Emulator.get(canvas, "exitCommand"), canvas);
        Emulator.until("session closed", () -> dvr.sessionCount() == 0);
    }

    @Test
    public void dvrRefusalsAreShownAndSettingsKept() throws Exception {
        LiveVideoCanvas canvas = live("1", "wrong");
        assertEquals("Authentication Error, HTTP response code: 401, code = 21", Emulator.alertText());
        exit(canvas);
        ErrorState.clearError();

        // Channel 5 is out of the DVR's range, so code 23 follows.
        canvas = live("5", "admin");
        Emulator.until("out of channel", () -> ErrorState.getErrorCode() == 23);
        exit(canvas);

        // A fresh form is filled from the last login, including channel 5 and password admin.
        LoginForm next = new LoginForm();
        assertEquals("127.0.0.1", ((TextField) Emulator.get(next, "addressField")).getString());
        assertEquals("" + Emulator.dvrPort(), ((TextField) Emulator.get(next, "portField")).getString());
        assertEquals("5", ((TextField) Emulator.get(next, "channelField")).getString());
        assertEquals("admin", ((TextField) Emulator.get(next, "passwordField")).getString());
    }
}

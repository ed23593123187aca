/*
 * Shared test harness. The MIDlet and the DVR server are each created on first request and kept in
 * static fields for the whole run, and synchronized getters ensure concurrent callers start only
 * one. Tests then poll the current Displayable through waitFor and until, drive the login menu and
 * form as a user would, and read private fields through get.
 */
package main;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import dvr.DvrServer;

/**
 * Starts the app once per test run under MicroEmulator's headless device, as a user starts it,
 * and the stand-in DVR on a free port.
 */
public final class Emulator {
    private static DVRMobileViewMIDlet midlet;
    private static DvrServer dvr;
    private static int dvrPort;
    /** The screen shown when the app had started. */
    public static Displayable firstScreen;

    public static synchronized DVRMobileViewMIDlet midlet() throws Exception {
        if (midlet == null) {
            // Set before the emulator starts, so its AWT code runs without a display.
            System.setProperty("java.awt.headless", "true");
            // The emulator runs on its own thread so this call can poll for the MIDlet; the record
            // store is kept in memory.
            new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "main.DVRMobileViewMIDlet", "--propertiesjad", "DVRMobileView.jad"})).start();
            // Polls every 50 ms for at most 200 rounds, ten seconds in all; if no screen appears,
            // the MIDlet read below may still be null.
            for (int i = 0; i < 200 && firstScreen == null; i++) {
                Thread.sleep(50);
                if (MIDletBridge.getCurrentMIDlet() != null) {
                    firstScreen = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                }
            }
            midlet = (DVRMobileViewMIDlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    public static synchronized DvrServer dvr() throws Exception {
        if (dvr == null) {
            dvr = new DvrServer(0, 4);
            // start returns the port the tests connect to.
            dvrPort = dvr.start();
        }
        return dvr;
    }

    public static int dvrPort() throws Exception {
        // Starts the server first if no test has done so yet.
        dvr();
        return dvrPort;
    }

    public static Displayable current() throws Exception {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** Waits up to ten seconds for a screen of the type to be current. */
    public static <T> T waitFor(Class<T> type) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (type.isInstance(d)) {
                return type.cast(d);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown, current: " + current());
    }

    /** The text of the alert shown next. */
    public static String alertText() throws Exception {
        return waitFor(Alert.class).getString();
    }

    public static void until(String what, Condition condition) throws Exception {
        // 300 rounds of 50 ms, so fifteen seconds before failing.
        for (int i = 0; i < 300; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Chooses the main menu entry, fills in the login form and presses OK. */
    public static LoginForm login(int entry, String port, String channel, String user, String password)
            throws Exception {
        DVRMobileViewMIDlet midlet = midlet();
        List menu = get(midlet, "mainList");
        // The menu is made current and the entry selected before SELECT_COMMAND reaches the
        // MIDlet, matching a user's choice.
        Display.getDisplay(midlet).setCurrent(menu);
        menu.setSelectedIndex(entry, true);
        midlet.commandAction(List.SELECT_COMMAND, menu);
        LoginForm form = waitFor(LoginForm.class);
        ((TextField) get(form, "addressField")).setString("127.0.0.1");
        ((TextField) get(form, "portField")).setString(port);
        ((TextField) get(form, "channelField")).setString(channel);
        ((TextField) get(form, "userField")).setString(user);
        ((TextField) get(form, "passwordField")).setString(password);
        // Returns right after OK, without waiting for the login's outcome.
        form.commandAction((Command) get(form, "okCommand"), form);
        return form;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String name) throws Exception {
        // Looks only at fields declared by the object's own class, not its superclasses; because
        // the cast is unchecked, a wrong type fails where the caller uses the value.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}

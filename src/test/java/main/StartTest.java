/*
 * Checks what a fresh start shows: the snapshot setup notice comes first, its Exit leads to the
 * seven-entry main menu, and both Help and About return to that same menu object. A second test
 * checks that scaling the logo down keeps its 2:1 shape.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import sys.LogoResources;

/** The main menu, the first-start notice, Help and About. */
public class StartTest {

    @Test
    public void firstStartShowsSetupNoticeThenMenuWithHelpAndAbout() throws Exception {
        DVRMobileViewMIDlet midlet = Emulator.midlet();
        assertTrue("first: " + Emulator.firstScreen, Emulator.firstScreen instanceof SnapshotSetupForm);
        SnapshotSetupForm setup = (SnapshotSetupForm) Emulator.firstScreen;
        assertTrue(((StringItem) setup.get(0)).getText().startsWith("We have no file access support"));

        setup.commandAction(setup.exitCommand, setup);
        List menu = Emulator.waitFor(List.class);
        assertEquals("DVRMobileView", menu.getTitle());
        String[] entries = {"Live Monitoring", "Normal Playback", "Event Playback", "Menu Config",
            "Snapshot Viewer", "Help", "About"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }

        // Index 5 is Help, opened with SELECT_COMMAND.
        menu.setSelectedIndex(5, true);
        midlet.commandAction(List.SELECT_COMMAND, menu);
        HelpForm help = Emulator.waitFor(HelpForm.class);
        assertTrue(((StringItem) help.get(0)).getText().contains("Live Monitoring"));
        help.commandAction(help.backCommand, help);
        // assertSame requires the very same List instance to be shown again, not a rebuilt menu.
        assertSame(menu, Emulator.waitFor(List.class));

        menu.setSelectedIndex(6, true);
        // About, at index 6, is opened through the midlet's startCommand instead of
        // SELECT_COMMAND.
        midlet.commandAction(midlet.startCommand, menu);
        AboutForm about = Emulator.waitFor(AboutForm.class);
        assertEquals("About DVRMobileView", about.getTitle());
        assertEquals("DVRMobileView", ((StringItem) about.get(0)).getText());
        assertEquals("Version: ", ((StringItem) about.get(1)).getLabel());
        about.commandAction(about.okCommand, about);
        assertSame(menu, Emulator.waitFor(List.class));
    }

    @Test
    public void logoKeepsItsShapeWhenScaledDown() throws Exception {
        Emulator.midlet();
        Image cached = LogoResources.scaledLogoForSize;
        // Clearing the cached logo makes getScaledLogoFor scale it again. The old value is put
        // back afterwards so later tests see the cache as it was.
        LogoResources.scaledLogoForSize = null;
        // the 120x60 logo on a 100x100 screen
        Image logo = LogoResources.getScaledLogoFor(100, 100);
        LogoResources.scaledLogoForSize = cached;
        // On a 100-wide screen the 120-wide logo must come out narrower.
        assertTrue(logo.getWidth() < 120);
        // Width equal to twice the height keeps the 120x60 proportion.
        assertEquals(logo.getWidth(), 2 * logo.getHeight());
    }
}

/*
 * Lists snapshots kept as record stores whose names start with "snapshot", newest first, and lets
 * the user play or delete one. loadSnapshots scans the stores into the parallel names and times
 * arrays, then showSnapshots sorts them and fills the rows, so row i matches slot i. Play, or
 * picking a row, hands the chosen store to player.startPlayback. Delete runs on a separate thread
 * that removes the store, the row and the slot. commandAction and run are both synchronized on
 * this list, so they never run at the same time.
 */
package main;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import parser.LogDateParser;
import sys.RuntimeFlags;

public final class SnapshotList extends List implements Runnable, CommandListener {

    private DVRMobileViewMIDlet midlet = null;
    LiveVideoCanvas player = null;
    private List parentList = null;
    private List homeList = null;
    private SnapshotViewer viewer = null;
    private SnapshotSetupForm directoryForm;
    private Command exitCommand = new Command("Exit", Command.BACK, 1);
    /**
     * Every command uses the BACK type and is told apart only by identity in commandAction.
     */
    private Command playCommand = new Command("Play", Command.BACK, 1);
    private Command deleteCommand = new Command("Delete", Command.BACK, 1);
    private Command dirSetupCommand = new Command("Dir Setup", Command.BACK, 1);
    private Command closeCommand = new Command("Exit", Command.BACK, 1);
    /**
     * Parallel arrays with room for 256 snapshots. Only the first count slots are live, and free
     * slots hold "" and -1.
     */
    private String[] names = null;
    private long[] times = null;
    public int count = 0;
    private int selectedIndex = 0;

    public SnapshotList(DVRMobileViewMIDlet midlet, List parent, SnapshotSetupForm directoryForm,
            LiveVideoCanvas player, SnapshotViewer viewer) {
        super("Snapshot Viewer", List.IMPLICIT);

        addCommand(exitCommand);
        addCommand(playCommand);
        addCommand(deleteCommand);
        addCommand(dirSetupCommand);
        addCommand(closeCommand);

        setCommandListener(this);

        this.midlet = midlet;
        this.parentList = parent;
        this.homeList = parent;

        this.player = player;
        this.viewer = viewer;
        this.directoryForm = directoryForm;

        names = new String[256];
        times = new long[256];
        for (int i = 0; i < 256; i++) {
            names[i] = "";
            times[i] = -1;
        }
    }

    /**
     * Returns true only if at least one snapshot store has records. count ends as the number
     * found, 0 while fileAccess is set, or -1 after any exception.
     */
    public boolean loadSnapshots() {
        boolean result = false;
        count = 0;

        try {
            if (!RuntimeFlags.fileAccess) {
                String[] list = RecordStore.listRecordStores();
                RecordStore rs = null;

                for (int i = 0; i < list.length; i++) {
                    if (list[i].startsWith("snapshot")) {
                        rs = RecordStore.openRecordStore(list[i], false);
                        if (rs.getNumRecords() != 0) {
                            // The store's last-modified time in milliseconds serves as the
                            // snapshot time, both for sorting and for the row text.
                            times[count] = rs.getLastModified();
                            names[count++] = list[i];
                            result = true;
                        }
                        rs.closeRecordStore();
                    }
                }
            }
            if (result) {
                showSnapshots();
            }
        } catch (Exception e) {
            System.out.println("exception " + e + " happens while snap shooting");
            result = false;
            count = -1;
        }

        return result;
    }

    private void showSnapshots() throws Exception {
        sortByTime();

        this.deleteAll();
        Date date = new Date();

        for (int i = 0; i < count; i++) {
            date.setTime(times[i]);
            String dateTime = LogDateParser.toDateTime(date.toString());

            // The first two characters of each formatted date are dropped from its row.
            this.append(dateTime.substring(2, dateTime.length()), null);
        }
    }

    /**
     * Bubble sort into descending time that swaps names along with times so each pair stays
     * together; a pass without swaps ends it early. Example: times 5, 9, 7 become 9, 7, 5 after
     * the first pass, and the second pass finds nothing to swap and stops.
     */
    private void sortByTime() {
        int i = 0;
        int j = 0;
        String tempS = null;
        long tempL = 0;

        boolean isSorted = false;
        for (i = 0; i < count - 1; i++) {
            isSorted = true;
            for (j = 0; j < count - 1; j++) {
                if (times[j + 1] > times[j]) {
                    tempS = names[j];
                    names[j] = names[j + 1];
                    names[j + 1] = tempS;

                    tempL = times[j];
                    times[j] = times[j + 1];
                    times[j + 1] = tempL;

                    isSorted = false;
                }
            }
            if (isSorted) {
                break;
            }
        }
    }

    /**
     * Errors are ignored, and nothing is deleted while fileAccess is set.
     */
    private static void deleteSnapshot(String name) {
        try {
            if(RuntimeFlags.fileAccess) {
                return;
            }
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public synchronized void commandAction(Command command, Displayable displayable) {

        selectedIndex = this.getSelectedIndex();


        // SELECT_COMMAND is the implicit list's own selection event, so choosing a row also plays
        // it.
        if (command == playCommand || command == List.SELECT_COMMAND) {
            // When parentList points at this list, it is reset to homeList and this list is shown
            // again instead of starting playback.
            if (parentList == this) {
                parentList = homeList;
                Display.getDisplay(midlet).setCurrent(this);
                return;
            }
            if (selectedIndex != -1) {
                player.startPlayback(names[selectedIndex], times[selectedIndex], this);
                Display.getDisplay(midlet).setCurrent(player);
                return;
            }
        }

        // Both Exit commands act alike.
        if (command == exitCommand || command == closeCommand) {
            if (parentList != null) {
                Display.getDisplay(midlet).setCurrent(parentList);
                if (parentList == this) {
                    parentList = homeList;
                }
            } else {
                midlet.exitApp();
            }
            return;
        }

        if (command == dirSetupCommand) {
            directoryForm.refresh(null);
            Display.getDisplay(midlet).setCurrent(directoryForm);
            return;
        }

        // Only Delete reaches this point with a row chosen, so this starts the deletion thread.
        if (selectedIndex != -1) {
            (new Thread(this)).start();
        }
    }

    public synchronized void run() {
        // Holds the list while it runs, so no command changes selectedIndex or the arrays meanwhile.
        // The store is removed before the list row. The freed slot gets time -1, so the descending
        // sort moves it past every live entry before count shrinks.
        deleteSnapshot(names[selectedIndex]);
        this.delete(selectedIndex);

        // When the last snapshot is gone, the viewer's empty screen is shown instead, and the
        // arrays and count are left as they were.
        if (count == 1) {//only one
            viewer.showNoSnapshot();
            Display.getDisplay(midlet).setCurrent(viewer);
        } else {
            // Example: times 9, 7, 5 with row 0 deleted become -1, 7, 5, sort to 7, 5, -1, and
            // count drops to 2, matching the two rows left.
            names[selectedIndex] = "";
            times[selectedIndex] = -1;
            sortByTime();
            count--;
        }
    }
}

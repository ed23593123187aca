/*
 * Screen for the snapshot storage directory. refresh fills it according to
 * RuntimeFlags.fileAccess: when set, it explains the current LogoResources.snapshotDirectory;
 * otherwise it records a single space in the "rootSnapshot" store and says snapshots are viewed
 * through midlet.snapshotLabel. commandAction turns each command into an action code plus
 * selectedPath and starts run on a new thread, which either moves the browse directory or saves
 * the chosen one. The shared fields action and selectedPath carry each request to that thread.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import sys.LogoResources;
import sys.RuntimeFlags;

public final class SnapshotSetupForm extends Form implements Runnable, CommandListener {

    private String directory;
    //Commands
    Command okCommand = new Command("OK", Command.OK, 1);
    Command exitCommand = new Command("Exit", Command.BACK, 1);
    private Command enterCommand = new Command("Enter", Command.SCREEN, 1);
    private Command selectCommand = new Command("Select", Command.SCREEN, 1);
    private Command newCommand = new Command("New", Command.SCREEN, 1);
    private Command goParentCommand = new Command("Go Parent", Command.SCREEN, 1);
    private Command deleteCommand = new Command("Delete", Command.SCREEN, 1);
    private Command confirmCommand = new Command("OK", Command.SCREEN, 1);
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private TextField nameField;
    DVRMobileViewMIDlet midlet;
    private List parentList;
    /**
     * Request code read by run: 2 changes directory and 4 saves it, while 0, 1 and 3 do nothing
     * there.
     */
    private int action = 0;
    private String selectedPath = "";/*path chosen by the last command, ".." for the parent*/

    public SnapshotSetupForm(DVRMobileViewMIDlet midlet, List parent) {
        super("Snapshot setup");

        this.midlet = midlet;

        addCommand(okCommand);
        addCommand(exitCommand);
        setCommandListener(this);

        this.parentList = parent;
        // The browse position starts at the root, and changeDirectory keeps it ending in "/".
        this.directory = "/";

        // Both icons are loaded when the form is built. The images are not kept, and a failed load
        // is ignored.
        Image fileRoot;
        try { //preload the icons
            fileRoot = Image.createImage("/icons/dir.png");
        } catch (IOException ioe) {
        }
        try { //preload the icons
            fileRoot = Image.createImage("/icons/file.png");
        } catch (IOException ioe) {
        }
    }

    public void refresh(List parent) {

        if (parent != null) {
            this.parentList = parent;
        }
        this.deleteAll();

        // Removing and then adding leaves OK and Exit on the form exactly once, including after an
        // earlier refresh removed OK.
        removeCommand(okCommand);
        removeCommand(exitCommand);
        addCommand(okCommand);
        addCommand(exitCommand);

        // While fileAccess is set, the form only explains the current setting, keeps OK and
        // writes nothing.
        if (RuntimeFlags.fileAccess) {
            if (LogoResources.snapshotDirectory == null) {
                append("We need to setup the directory for storing snapshots.");
                append("If user leave without adjust the setting of direcotry, there will be no snapshot support.");
                append("You can re-set the settings for next time when executing '" + midlet.snapshotLabel + "'.");
            } else {
                append("The snapshots currently is saving to '" + LogoResources.snapshotDirectory + "'");
                append("The snapshots saving directory will remains original settings if user leave without changing.");
            }
            return;
        }

        RecordStore rs = null;
        try {
            // The store is created if missing. snapshotDirectory becomes a single space only when
            // the store opened.
            rs = RecordStore.openRecordStore("rootSnapshot", true);
            LogoResources.snapshotDirectory = " ";//occupy one byte

            byte[] bytes = LogoResources.snapshotDirectory.getBytes();
            // Every refresh that reaches this point appends one more record to the store.
            rs.addRecord(bytes, 0, bytes.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }

        append("We have no file access support, the snapshot must be viewed by '" + midlet.snapshotLabel + "'");
        // Without file access only Exit remains, so no save can be started from this form.
        this.removeCommand(okCommand);
    }

    public void commandAction(Command command, Displayable displayable) {
        // OK and Back start a thread with action 0, which run ignores.
        if (command == this.okCommand || command == this.backCommand) {
            this.action = 0;
            (new Thread(this)).start();
        }

        // Exit with no parent list leaves this form on screen.
        if (command == exitCommand) {
            if (parentList != null) {
                Display.getDisplay(midlet).setCurrent(this.parentList);
            }
            return;
        }

        if (command == this.enterCommand) {
            // Enter, Select and Delete read the chosen row, so they must come from a List screen.
            // Only rows ending in "/", or the ".." row, move the directory.
            this.selectedPath = ((List) displayable).getString(((List) displayable).getSelectedIndex());
            if (selectedPath.endsWith("/") || selectedPath.equals("..")) {
                action = 2;
                (new Thread(this)).start();
            }
            return;
        }

        if (command == this.selectCommand) {
            String selectedName = ((List) displayable).getString(((List) displayable).getSelectedIndex());
            // The path joins the current directory and the row. Example: at "/", choosing
            // "photos/" gives "photos/"; at "/a/", choosing "b/" gives "/a/b/". A plain file row
            // leaves nothing to do.
            this.selectedPath = directory;
            if (selectedName.endsWith("/")) {
                if ("/".equals(directory)) {
                    this.selectedPath = selectedName;
                } else {
                    this.selectedPath = directory + selectedName;
                }
                action = 4;
                (new Thread(this)).start();
            } else if (selectedName.equals("..")) {
                midlet.showAlert("Can not select directory '" + selectedName + "'");
            }
            return;
        }

        if (command == this.deleteCommand) {
            this.selectedPath = ((List) displayable).getString(((List) displayable).getSelectedIndex());
            action = 3;
            (new Thread(this)).start();
            return;
        }

        if (command == this.goParentCommand) {
            action = 2;
            this.selectedPath = "..";
            (new Thread(this)).start();
            return;
        }

        if (command == this.newCommand) {
            showNewDirectoryForm();
            return;
        }

        if (command == this.confirmCommand) {
            // An empty name only shows a warning, and a filled one starts action 1, which run
            // treats as a no-op.
            this.selectedPath = nameField.getString();
            if (this.selectedPath == null || this.selectedPath.equals("")) {
                this.midlet.showTitledAlert("indicate an empty directory name", "Worning");
            } else {
                action = 1;
                (new Thread(this)).start();
            }
            return;
        }
    }

    public void run() {
        switch (action) {
            case 1:
                return;
            case 2:
                changeDirectory(selectedPath);
                return;
            case 3:
                return;
            case 4:
                // On success the alert is shown over parentList, and nothing is shown when there
                // is no parent list. A false result shows the midlet's error screen.
                if (saveDirectory(selectedPath)) {
                    if (this.parentList != null) {
                        this.midlet.showAlertOn("The snapshots saving directory has been setup as '" + selectedPath + "' successfully", "Success", parentList);
                    }
                } else {
                    this.midlet.showError();
                }
                break;
            default:
                break;
        }//case
    }//run()

    /**
     * Both directory and dir end in "/", so joining and trimming work on whole segments.
     */
    private void changeDirectory(String dir) {
        // At the root, ".." is ignored and any other entry replaces the root outright; for example
        // "/" with "a/" becomes "a/".
        if ("/".equals(directory)) {
            if (dir.equals("..")) {
                return;
            }
            directory = dir;
            return;
        }

        if (dir.equals("..")) {
            // Starting the search one character before the end skips the trailing slash. Example:
            // "/a/b/" gives tail 2 and becomes "/a/", while "a/" gives -1 and falls back to "/".
            int tail = directory.lastIndexOf('/', directory.length() - 2);
            if (tail != -1) {
                directory = directory.substring(0, tail + 1);
                directory.lastIndexOf('/', directory.length() - 2);
            } else {
                directory = "/";
            }
        } else {
            // Example: "/a/" with "c/" becomes "/a/c/".
            directory = directory + dir;
        }
    }

    private void showNewDirectoryForm() {
        Form newDirectoryForm = new Form("New File");
        // A null starting text leaves the field empty. The confirm and back commands on this form
        // are handled by this class's commandAction.
        nameField = new TextField("New Directory Name", null, 256, TextField.ANY);
        newDirectoryForm.append(nameField);
        newDirectoryForm.addCommand(confirmCommand);
        newDirectoryForm.addCommand(backCommand);
        newDirectoryForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(newDirectoryForm);
    }

    /**
     * Keeps one record, overwriting the first one the enumeration returns. snapshotDirectory is
     * updated only after the write.
     */
    private static boolean saveDirectory(String selected) {
        try {
            RecordStore rs = RecordStore.openRecordStore("rootSnapshot", true);

            byte[] bytes = selected.getBytes();

            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), bytes, 0, bytes.length);//update
            }

            rs.closeRecordStore();

            LogoResources.snapshotDirectory = selected;
            return true;
        } catch (Exception e) {
        }
        return true;
    }
}

/*
 * Collects DVR connection details, checks them, hands them to DvrClient and opens the screen
 * chosen by setMode. Saved values are read from the "inputDataList" record store before the fields
 * are built, and are written back after each accepted OK. The form rebuilds its items through
 * updateFields, and the DDNS choice swaps the port field between editable and read-only. A
 * background thread prebuilds the playback, event and config screens, and commandAction builds any
 * that are still missing. Back returns to the parent list, or exits the midlet when there is none.
 */
package main;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import http.DvrClient;
import sys.ErrorState;

public final class LoginForm extends Form
                                     implements Runnable, CommandListener, ItemStateListener
{

    /**
     * Raw strings from the saved record, used only as the fields' starting text; each stays ""
     * when nothing is stored.
     */
    String address = "";
    String port = "";
    String channel = "";
    String user = "";
    String password = "";
    private TextField addressField = null;
    private TextField portField = null;
    private TextField channelField = null;
    private TextField userField = null;
    private TextField passwordField = null;
    /**
     * Selected DDNS index, where 0 is "Y" and 1 is "N"; the default of 1 leaves "N" chosen when no
     * saved value exists.
     */
    private int portMode = 1;
    private ChoiceGroup ddnsChoice = null;
    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command backCommand = new Command("Back", Command.BACK, 1);
    private DVRMobileViewMIDlet midlet = null;
    private List parentList = null;
    private boolean showChannel = false;
    /**
     * Target screen for OK: 1 live video on playerScreen, 2 PlaybackForm, 3 EventPlayback, 4
     * MenuConfigForm; any other value falls back to live video.
     */
    private int mode = 1;
    private LiveVideoCanvas playerScreen = null;
    private PlaybackForm playbackScreen = null;
    private EventPlayback eventScreen = null;
    private MenuConfigForm configScreen = null;

    public LoginForm() {
        super("Login information");

        // Must run before the fields are created, because they take their starting text and DDNS
        // index from the loaded values.
        loadSettings();
        addressField = new TextField("DVR Address, http://", address, 40, TextField.URL);
        this.ddnsChoice = new ChoiceGroup("DDNS:", ChoiceGroup.EXCLUSIVE);
        ddnsChoice.append("Y", null);
        ddnsChoice.append("N", null);
        ddnsChoice.setSelectedIndex(portMode, true);
        portField = new TextField("Port (1-65535 or empty)", port, 5, TextField.NUMERIC);
        channelField = new TextField("Video Channel (1-16)", channel, 2, TextField.NUMERIC);
        userField = new TextField("User Name", user, 14, TextField.URL);
        passwordField = new TextField("Password", password, 14, TextField.PASSWORD);

        //Commands
        addCommand(okCommand);
        addCommand(backCommand);
        setCommandListener(this);
        setItemStateListener(this);
    }

    public LoginForm(DVRMobileViewMIDlet midlet, List parent, LiveVideoCanvas player) {
        this();

        this.midlet = midlet;
        this.playerScreen = player;
        this.parentList = parent;
        (new Thread(this)).start();
        updateFields();
    }

    /**
     * Builds the follow-up screens with this form as their previous screen; the config screen goes
     * back to the parent list when there is one.
     */
    public void run() {
        playbackScreen = new PlaybackForm(midlet, this);
        eventScreen = new EventPlayback(midlet, this);
        if (parentList != null) {
            configScreen = new MenuConfigForm(midlet, parentList);
        } else {
            configScreen = new MenuConfigForm(midlet, this);
        }
    }

    /**
     * Rebuilds the form in a fixed order. The port field is always at index 1, and
     * itemStateChanged relies on that; the DDNS choice follows it.
     */
    private void updateFields() {
        this.deleteAll();
        this.append(addressField);
        this.append(portField);
        this.append(ddnsChoice);
        if (showChannel) {
            this.append(channelField);
        }
        this.append(userField);
        this.append(passwordField);
    }

    public void setMode(int mode) {
        this.mode = mode;
        // Modes 1 and 2 show the channel field and modes 3 and 4 hide it. Any other value keeps
        // the current visibility, and the form is rebuilt either way.
        switch (mode) {
            case 1:
                showChannel = true;
                break;
            case 2:
                showChannel = true;
                break;
            case 3:
                showChannel = false;
                break;
            case 4:
                showChannel = false;
                break;
        }
        updateFields();
    }

    private void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore("inputDataList", true);

            // Writes one comma-separated line in the order loadSettings reads it: address, port,
            // DDNS index, channel, user, password.
            String settings = this.addressField.getString() + "," + this.portField.getString() + "," + this.ddnsChoice.getSelectedIndex() + "," + this.channelField.getString() + "," + this.userField.getString() + "," + this.passwordField.getString();

            byte[] bytes = settings.getBytes();

            // Keeps a single record: the first save adds it, and later saves overwrite the first
            // id the enumeration returns. Any exception is dropped, so the settings then stay
            // unsaved.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), bytes, 0, bytes.length);
            }

            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Fills the raw fields from the first record. If the store does not exist, opening it throws
     * and the catch leaves every default in place.
     */
    private void loadSettings() {
        RecordStore rs = null;
        RecordEnumeration re = null;
        int begin = 0, end = 0;
        int size = 0;
        String s = null;

        try {
            rs = RecordStore.openRecordStore("inputDataList", false);

            size = rs.getNumRecords();
            //only one, rs stored as 'address,port,port mode,channel,user,password' format
            if (size > 0) {
                re = rs.enumerateRecords(null, null, false);
                s = new String(re.nextRecord());

                begin = 0;
                end = s.indexOf(",");
                if (end != -1) {
                    address = s.substring(begin, end);
                    s = s.substring(end + 1, s.length());
                }

                end = s.indexOf(",");
                if (end != -1) {
                    port = s.substring(begin, end);
                    s = s.substring(end + 1, s.length());
                }

                end = s.indexOf(",");
                if (end != -1) {
                    // A non-numeric index throws NumberFormatException, which the outer catch
                    // swallows, so the later fields keep their defaults.
                    this.portMode = Integer.parseInt(s.substring(begin, end));
                    s = s.substring(end + 1, s.length());
                }

                end = s.indexOf(",");
                if (end != -1) {
                    channel = s.substring(begin, end);
                    s = s.substring(end + 1, s.length());
                }

                end = s.indexOf(",");
                if (end != -1) {
                    user = s.substring(begin, end);
                    s = s.substring(end + 1, s.length());
                    // The password is everything after the fifth comma, so it may itself contain
                    // commas.
                    password = s;
                }
                re.destroy();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void itemStateChanged(Item item) {
        // Items are matched by label, so only the "DDNS:" choice triggers the swap.
        if (item.getLabel().equals(ddnsChoice.getLabel())) {
            this.portMode = this.ddnsChoice.getSelectedIndex();
            // The typed port is carried into a new field, which replaces the item at index 1,
            // where updateFields places the port field. "N" gives an editable numeric field and
            // "Y" a read-only one.
            if (portMode == 1) {
                this.port = this.portField.getString();
                this.portField = new TextField("Port (1-65535 or empty)", port, 5, TextField.NUMERIC);
            } else {
                this.port = this.portField.getString();
                this.portField = new TextField("Port (1-65535 or empty)", port, 5, TextField.UNEDITABLE);
            }
            set(1, portField);
        }
    }
    
    public void commandAction(Command command, Displayable displayable) {
        //OK command, need to check all fields are sufficient.
        if (command == okCommand) {
            // -1 marks an empty port. It is passed to DvrClient unchanged and triggers the DDNS
            // alert further down.
            int port = -1;
            int channel = 0;

            String host = addressField.getString();

            String s = portField.getString();
            if (s.equals("")) {
                // The DDNS notice is shown over the next screen, below, which would replace it at once.
            } else {
                // A NUMERIC field can still hold a minus sign, so a negative entry reaches the
                // range check and is rejected, like 0 or 70000.
                port = Integer.parseInt(s);

                if (port > 65535 || port < 1) {
                    this.setTitle("To Fixed: port number");
                    midlet.showAlert("Please check port number, it should between 1 to 65535 or left it empty");
                    return;
                }
            }

            if (showChannel) {
                s = channelField.getString();
                if (!s.equals("")) {
                    channel = Integer.parseInt(s);
                }

                // An empty channel stays 0 and is rejected, so a channel is required whenever its
                // field is shown. Example: "17" fails, while "1" to "16" pass.
                if (channel > 16 || channel < 1) {
                    this.setTitle("To Fixed: channel number");
                    midlet.showAlert("Please check channel number, it must between 1 to 16");
                    return;
                }
            }
            String userName = userField.getString();
            // The connection settings are set and the previous error cleared before the next
            // screen starts talking to the DVR.
            DvrClient.configure(userName, passwordField.getString(), host, port);
            ErrorState.clearError();


            // Each case first shows its screen and then starts its work. A screen the background
            // thread has not finished yet is built here.
            switch (mode) {
                case 1:
                    Display.getDisplay(midlet).setCurrent(playerScreen);
                    // Time 0x00 is passed for live viewing; PlaybackForm passes a chosen timestamp
                    // through the same call.
                    playerScreen.startFrameDecode(channel, 0x00, 0);
                    break;
                case 2:
                    if (playbackScreen == null) {
                        playbackScreen = new PlaybackForm(midlet, this);
                    }
                    Display.getDisplay(midlet).setCurrent(playbackScreen);

                    playbackScreen.connect(channel, playerScreen);
                    break;
                case 3:
                    if (eventScreen == null) {
                        eventScreen = new EventPlayback(midlet, this);
                    }
                    Display.getDisplay(midlet).setCurrent(eventScreen);

                    eventScreen.startLoading(playerScreen);
                    break;
                case 4:
                    if (configScreen == null) {
                        if (parentList != null) {
                            configScreen = new MenuConfigForm(midlet, parentList);
                        } else {
                            configScreen = new MenuConfigForm(midlet, this);
                        }
                    }
                    Display.getDisplay(midlet).setCurrent(configScreen);
                    // The flag passed to the config screen is whether the user name begins with
                    // "admin".
                    configScreen.startLoad(userName.startsWith("admin"));
                    break;
                default:
                    Display.getDisplay(midlet).setCurrent(playerScreen);
                    playerScreen.startFrameDecode(channel, 0x00, 0);
                    break;
            }

            // Runs after the switch, so the alert comes back to the screen just opened. The cast
            // gives the conditional a common Displayable type.
            if (port == -1) {
                midlet.showAlertOn("None port indicated, try DDNS connection", "Error", mode == 2 ? playbackScreen
                        : mode == 3 ? eventScreen : mode == 4 ? (Displayable) configScreen : playerScreen);
            }

            // Reached only after every check passes, so rejected input is never stored.
            saveSettings();
        } else {
            // Back goes to the list that opened this form, or ends the midlet when there is none.
            if (parentList != null) {
                Display.getDisplay(midlet).setCurrent(parentList);
            } else {
                midlet.exitApp();
            }
        }
    }
}

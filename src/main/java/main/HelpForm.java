/*
 * Builds a scrolling help screen that says how to reach each feature, what connection details to
 * enter and which advanced viewing operations exist, and leaves it when the user dismisses it. The
 * constructor adds the text items in reading order, attaches OK and Back, and registers the form
 * as its own command listener. commandAction treats both commands the same: it shows the return
 * list, or asks the MIDlet to exit when no list was given. The menu labels quoted in the text are
 * read from the MIDlet's label fields once, at construction.
 */
package main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Form explaining how to use the application.
 */
public final class HelpForm extends Form implements CommandListener {

    /**
     * commandAction matches commands by identity, so these instances must be the ones added to the
     * form.
     */
    Command okCommand = new Command("OK", Command.OK, 1);
    Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * Used to reach the display and to call exitApp(); it must be non-null, because the
     * constructor reads its label fields.
     */
    DVRMobileViewMIDlet midlet;

    /**
     * Creates a new instance of <code>HelpForm</code>.
     *
     * @param midlet     The application's MIDlet.
     * @param returnList The list shown again when <code>OK</code> or
     *                   <code>Back</code> is pressed. If this list is
     *                   <code>null</code>, the MIDlet's
     *                   <code>exitApp()</code> method is called instead.
     */
    public HelpForm(DVRMobileViewMIDlet midlet, List returnList) {
        super("How to Use");
        this.midlet = midlet;

        // The label is the bold heading and the text is the body. The trailing line breaks keep
        // each item on its own line in the form layout.
        StringItem helpLiveTitle = new StringItem("To monitor live image from DVR: \n", 
                "Please select '" + midlet.liveLabel + "'\n");
        
        StringItem helpPlaybackTitle = new StringItem("To play normal video from DVR: \n", 
                "Please select '" + midlet.playbackLabel + "'\n");

        StringItem helpEventTitle = new StringItem("To play event video from DVR: \n", 
                "Please select '" + midlet.eventLabel + "'\n");

        StringItem helpConfigTitle = new StringItem("To configure DVR's setting: \n", 
                "Please select '" + midlet.configLabel + "'\n");

        StringItem helpImagesTitle = new StringItem("To view the stored images: \n", 
                "Please select '" + midlet.snapshotLabel + "'\n");        

        StringItem helpConnectionTitle = new StringItem("Connection guide: \n", 
                "After choosing one of the above option, you should provide the following informations for DVR connection, \n");

        // A null label makes each numbered line plain body text under the preceding connection
        // heading.
        StringItem helpConnection1 = new StringItem(null, "1. IP address (DNS or DDNS are also fine)\n");
        StringItem helpConnection2 = new StringItem(null, "2. Port number (Please refer to DVR's trigger port)\n");
        StringItem helpConnection3 = new StringItem(null, "3. Camera channel\n");
        StringItem helpConnection4 = new StringItem(null, "4. User name (admin or user)\n");
        StringItem helpConnection5 = new StringItem(null, "5. Password\n");

        StringItem helpOperationTitle = new StringItem("Advanced operations for monitoring / playback: \n", 
                "The following operations are provided for monitoring / playback. You can choose one of them from the menu button.\n");

        StringItem helpOperation1Title = new StringItem("1. Channel selection: \n", 
                "Select 'Channel' first and then you can change the viewing channel from the menu or the numerical keys (0~9).\n");

        StringItem helpOperation2Title = new StringItem("2. Zoomming: \n", 
                "Select 'Zoom' first and then you can zoom-in / zoom-out from the menu or by the navigation keys (up/down). You can also move the zoomed image from the touch screen or by the numerical keys (2/4/6/8). The zoomed image can directly jump to the center or 4 corners by pressing the navigation keys (left/right) or the numerical keys (1/3/5/7/9).\n");

        StringItem helpOperation3Title = new StringItem("3. PTZ control: \n", 
                "Select 'PTZ' first and then you can control the dome camera from your handheld device. You can use the navigation keys to pan or tilt the dome camera. From the menu, you can have the focus, the iris, and the zooming related functions.\n");

        StringItem helpOperation4Title = new StringItem("4. Snapshot: \n", 
                "Once you select 'Snapshot', one still image will be stored in your handheld device. These stored images can be viewed from 'Snapshot Store' in the root menu.\n");

        // This heading has null text; the numbered notes follow as separate items.
        StringItem helpOtherTitle = new StringItem("Note: \n", null);

        StringItem helpOther1 = new StringItem(null, "1. Always use 'Exit' to leave your current operation and close the program. The connection may be occupied by your handheld device if insufficient operation is used, and this will cause advanced connection failed.\n");
        StringItem helpOther2 = new StringItem(null, "2. IP camera is not completly supported, only motion jpeg format is acceptable.\n");
        
        // Items show in the order they are appended, so reordering these calls reorders the help
        // text.
        append(helpLiveTitle);
        append(helpPlaybackTitle);
        append(helpEventTitle);
        append(helpConfigTitle);
        append(helpImagesTitle);
        append(helpConnectionTitle);
        append(helpConnection1);
        append(helpConnection2);
        append(helpConnection3);
        append(helpConnection4);
        append(helpConnection5);
        append(helpOperationTitle);
        append(helpOperation1Title);
        append(helpOperation2Title);
        append(helpOperation3Title);
        append(helpOperation4Title);
        append(helpOtherTitle);
        append(helpOther1);
        append(helpOther2);
        addCommand(okCommand);
        addCommand(backCommand);
        // Without this registration, pressing OK or Back would have no effect.
        setCommandListener(this);
        // A null list here makes both commands exit the application instead of returning to a
        // screen.
        this.returnList = returnList;
    }
  
    /**
     * Commands other than OK and Back are ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand || command == backCommand) {
            if (returnList != null) {
                // Setting the list as current replaces this form on the MIDlet's display.
                Display.getDisplay(midlet).setCurrent(returnList);
            }else{
                midlet.exitApp();
            }
        }

    }
    /**
     * Set once by the constructor and only read afterwards.
     */
    private List returnList;
}

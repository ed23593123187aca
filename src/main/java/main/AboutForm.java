package main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * <p>About</p>
 * <p>Description: To show about screen for this midlet</p>
 */
public final class AboutForm extends Form
    implements CommandListener {

    /**
     * Both commands act the same way in commandAction, so they differ only in how the device
     * presents them.
     */
    Command okCommand = new Command("OK", Command.OK, 1);
    Command backCommand = new Command("Back", Command.BACK, 1);
    DVRMobileViewMIDlet midlet;
    private List list;

    /**
     * midlet must not be null, since its properties are read here. list may be null, and then
     * closing the form exits the MIDlet.
     */
    public AboutForm(DVRMobileViewMIDlet midlet, List list) {
        super("About this midlet");

        // is a reference needed to get at MIDlet properties
        this.midlet = midlet;

        // the MIDlet name, if set, is used in the form title
        String name = midlet.getAppProperty("MIDlet-Name");
        // A name made only of spaces still changes the title, but the Name item below is skipped
        // for it.
        if(name != null) {
            setTitle("About " + name);
        }

        // retrieve values of expected MIDlet properties
        // and display the results on the screen
        String version = midlet.getAppProperty("MIDlet-Version");
        String time = midlet.getAppProperty("Release-Date");
        String vendor = midlet.getAppProperty("MIDlet-Vendor");
        String website = midlet.getAppProperty("WebSite");
        String tel = midlet.getAppProperty("TEL");
        String fax = midlet.getAppProperty("FAX");

        // Each property is shown only when present and not blank after trimming. Items keep this
        // fixed order, and absent ones leave no gap.
        if (name != null && !name.trim().equals("")) {
            append(new StringItem("Name: ", name));
        }
        if( version != null && !version.trim().equals("")) {
            append(new StringItem("Version: ", version));
        }
        if( time != null && !time.trim().equals("")) {
            append(new StringItem("Release Date: ", time));
        }
        if( vendor != null && !vendor.trim().equals("")) {
            append(new StringItem("Vendor: ", vendor));
        }
        if (website != null && !website.trim().equals("")) {
            // Only the look is a hyperlink; no item command is attached, so selecting it does
            // nothing here.
            append(new StringItem("Web Site: ", website, Item.HYPERLINK));
        }
        if( tel != null && !tel.trim().equals("")) {
            append(new StringItem("TEL: ", tel));
        }

        if( fax != null && !fax.trim().equals("")) {
            append(new StringItem("FAX: ", fax));
        }

        addCommand(okCommand); // add ok command
        addCommand(backCommand); // add back command
        setCommandListener(this);
        this.list = list;
    }

    /**
     * commands linked to AboutForm
     * <li>The commands okCommand and backCommand show the list given
     * to the constructor, or exit the midlet if there is none
     *
     */
    public void commandAction(Command c, Displayable d) {
        if( (c == okCommand) || (c == backCommand)) {
            if( list != null )
                Display.getDisplay(midlet).setCurrent(list);
            else
                midlet.exitApp();
        }
    }
}

/*
 * Lets the user pick a start time inside the DVR's recorded range, then plays one channel from
 * that time on the live video canvas. connect shows a waiting message and starts run on a new
 * thread; run asks DvrClient for the range and shows it with a date field set to its start. OK
 * turns the chosen date into seconds and, if it lies inside the range, switches to the canvas and
 * starts decoding there. Failures are recorded in ErrorState and shown on the midlet's error
 * screen.
 */
package main;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

import http.DvrClient;
import parser.LogDateParser;
import sys.ErrorState;
import sys.LogoResources;

public final class PlaybackForm extends Form
                                          implements Runnable, CommandListener {

    private int channel = 0;

    //Commands
    Command okCommand = new Command("OK", Command.OK, 1);
    Command backCommand = new Command("Back", Command.BACK, 1);

    private DVRMobileViewMIDlet midlet = null;
    private Form previousForm;
    private LiveVideoCanvas source = null;
    private DateField dateField = null;
    private Thread thread;

    public PlaybackForm(DVRMobileViewMIDlet midlet, Form previousForm) {
        super("Normal Playback");

        setCommandListener(this);
        this.midlet = midlet;
        this.previousForm = previousForm;
    }

    public void connect(int channel, LiveVideoCanvas source) {
        this.channel = channel;
        this.source = source;

        deleteAll();

        // No command is offered while connecting. run adds Back at once and adds OK only once a
        // valid range is shown.
        removeCommand(okCommand);
        removeCommand(backCommand);
        if (LogoResources.getScaledLogo() != null) {
            append(new ImageItem(null, LogoResources.getScaledLogo(), ImageItem.LAYOUT_CENTER, null));
        }
        StringItem message = new StringItem(null, "Connecting to DVR, please wait awile");
        message.setLayout(Item.LAYOUT_CENTER);
        append(message);

        thread = new Thread(this);
        thread.start();
    }

    public void run() {
        deleteAll();//clean connecting message

        addCommand(backCommand);

        // The request runs on this thread; an error recorded in ErrorState ends the attempt.
        DvrClient.syncTimes();
        if (ErrorState.hasError()) {
            goBack();
            return;
        }

        // DvrClient times are in seconds. A start of 0, or a start not before the end, means there
        // is nothing to play.
        if ((DvrClient.getStartTime() >= DvrClient.getEndTime())
                || (DvrClient.getStartTime() == 0)) {
            // no playback range available on the DVR
            ErrorState.reportError(42);
            goBack();
        } else {
            // The seconds are scaled to milliseconds for Date, and the long literal keeps the
            // product in long arithmetic.
            Date start = new Date(DvrClient.getStartTime() * 1000L);
            Date end = new Date(DvrClient.getEndTime() * 1000L);

            append(new StringItem("From:", "\n"));
            append(LogDateParser.toDateTime(start.toString()) + "\n");
            append(new StringItem("To: ", "\n"));
            append(LogDateParser.toDateTime(end.toString()) + "\n");

            dateField = new DateField("Select Time :", DateField.DATE_TIME);
            dateField.setDate(start);

            append(dateField);

            addCommand(okCommand);
        }
    }

    /**
     * Compares in milliseconds and returns seconds. Example: with a range of 1000 to 5000 s, a
     * chosen date of 3,000,000 ms gives 3000, while 5,000,000 ms gives 0.
     */
    private long getSelectedTimestamp() {

        Date date = dateField.getDate();
        long time = date.getTime();

        // A time before the start or at or past the end gives 0, which commandAction treats as out
        // of range.
        if (time >= (DvrClient.getEndTime() * 1000L) || time < (DvrClient.getStartTime() * 1000L)) {
            return 0;
        }
        return time / 1000;
    }

    /**
     * Shows only the midlet's error screen; it does not switch to previousForm.
     */
    private void goBack() {
        midlet.showError();
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (command == okCommand) {
            long time = getSelectedTimestamp();
            if (time != 0) {
                Display.getDisplay(midlet).setCurrent(source);
                source.startFrameDecode(channel, time, 0);
            } else {
                // selected time is outside the recorded range
                ErrorState.reportError(43);
                goBack();
            }
            return;
        }
        else {
            // Any command other than OK, which here is Back, returns to the form that built this
            // one, or exits when there is none.
            if (previousForm !=null ) {
                Display.getDisplay(midlet).setCurrent(previousForm);
                return;
            } else {
                midlet.exitApp();
            }
        }
    }
}

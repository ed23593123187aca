/*
 * Builds the application's main menu, routes its commands, and shows alerts. The constructor loads
 * LogoResources, decides whether the snapshot setup form must come first, and then builds each
 * screen around the shared main List. startApp shows the first screen chosen, and commandAction
 * sends each menu entry either to the login form in a given mode or to the snapshot, help or about
 * screen. Other screens call showError and the showAlert methods to report problems.
 */
package main;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import sys.ErrorState;
import sys.LogoResources;

/**
 * DVRMobileView MIDlet - Provides an overall application type entry point
 */
public class DVRMobileViewMIDlet extends MIDlet implements CommandListener
{
    private LiveVideoCanvas liveScreen;
    private LoginForm loginScreen;
    private HelpForm helpScreen;
    private AboutForm aboutScreen;
    private SnapshotViewer snapshotScreen;
    private SnapshotSetupForm setupScreen;

    /* Main menu */
    private List mainList;
    Command exitCommand;
    Command startCommand;
    Command backCommand;
    Alert errorAlert=null;
    private boolean setupFirst=false;
    
    /**
     * These strings are both the list entries and the keys that commandAction compares the
     * selection against, so an entry's text and its routing change together.
     */
    String liveLabel="Live Monitoring";
    String playbackLabel="Normal Playback";
    String eventLabel="Event Playback";
    String configLabel="Menu Config";
    String snapshotLabel="Snapshot Viewer";
    String helpLabel="Help";
    String aboutLabel="About";
    
	public DVRMobileViewMIDlet() 
	{
		String title=this.getAppProperty("MIDlet-Name");
		if (title!=null)
			mainList = new List(title, List.IMPLICIT);
		else
			mainList = new List("DVRMobileView", List.IMPLICIT);
		    
        mainList.append(liveLabel, null);
        mainList.append(playbackLabel, null);
        mainList.append(eventLabel, null);
        mainList.append(configLabel, null);
        mainList.append(snapshotLabel, null);
        mainList.append(helpLabel, null);
        mainList.append(aboutLabel, null);

		exitCommand = new Command("Exit", Command.EXIT, 1);
		startCommand=new Command("Start", Command.OK, 1);
		// Back is added only to the shared error alert, where commandAction treats it as a return
		// to the menu.
		backCommand = new Command("Back", Command.EXIT, 1);
		
		mainList.addCommand(exitCommand);
		mainList.addCommand(startCommand);
		mainList.setCommandListener(this);
		
        errorAlert=new Alert("Error", "Unknow error", null, AlertType.ERROR);
        // The shared alert stays up until Back is chosen, and showError refills its text each time
        // it is shown.
        errorAlert.setTimeout(Alert.FOREVER);

        errorAlert.addCommand(backCommand);
        errorAlert.setCommandListener(this);

        // Must run before the snapshotDirectory checks below.
        new LogoResources(this);

        // setupScreen stays null when snapshotDirectory is an empty string, and SnapshotViewer
        // then receives null.
        if (LogoResources.snapshotDirectory==null)
        	setupScreen = new SnapshotSetupForm(this, mainList);
        else if (!LogoResources.snapshotDirectory.equals(""))
	        setupScreen = new SnapshotSetupForm(this, mainList);
        
        // With no stored record, the setup form is shown first. setCurrent may take effect after
        // startApp has looked, so startApp shows it again rather than the menu.
        if (LogoResources.snapshotDirectory==null)
        {
        	setupFirst=true;
        	setupScreen.refresh(mainList);
     		Display.getDisplay(this).setCurrent(setupScreen);
        }
        
        liveScreen= new LiveVideoCanvas(this, mainList);
        loginScreen = new LoginForm(this, mainList, liveScreen);
        snapshotScreen = new SnapshotViewer(this, mainList, setupScreen, liveScreen);
        helpScreen= new HelpForm(this, mainList);
        aboutScreen = new AboutForm(this, mainList);
	}
    public void startApp()
    {
    	// startApp also runs on resume, and keeping the current screen returns the user to where
    	// they were instead of to the menu.
    	Displayable current = Display.getDisplay(this).getCurrent();
        if (current==null)
        	Display.getDisplay(this).setCurrent(setupFirst ? (Displayable) setupScreen : mainList);
        else
        	Display.getDisplay(this).setCurrent(current);
    }
 
    public void pauseApp() 
    {
    }
 
    public void destroyApp(boolean unconditional)
    {
    	liveScreen.pauseDecoder();
    }

	public void commandAction(Command c, Displayable s)
	{
		if ((c==List.SELECT_COMMAND) || (c==startCommand))
		{
			int selected=mainList.getSelectedIndex();
			// -1 means nothing is selected, as with an empty list.
			if (selected==-1) return;
			String label=mainList.getString(selected);
			if (label.equals(liveLabel))
			{
				// Modes 1 to 4 follow the menu order: live, normal playback, event playback and
				// config.
				loginScreen.setMode (1);
				Display.getDisplay(this).setCurrent(loginScreen);
			}
			else if (label.equals(playbackLabel))
			{
				loginScreen.setMode (2);
				Display.getDisplay(this).setCurrent(loginScreen);
			}
			else if (label.equals(eventLabel))
			{
				loginScreen.setMode (3);
				Display.getDisplay(this).setCurrent(loginScreen);
			}
			else if (label.equals(configLabel))
			{
				loginScreen.setMode (4);
				Display.getDisplay(this).setCurrent(loginScreen);
			}
			else if (label.equals(snapshotLabel))
			{
		 		// The viewer is shown before reload so that its loading thread fills a visible
		 		// form.
		 		Display.getDisplay(this).setCurrent(snapshotScreen);
		 		snapshotScreen.reload();
			}
			else if (label.equals(helpLabel))
			{
				Display.getDisplay(this).setCurrent(helpScreen);
            }
			else if (label.equals(aboutLabel))
			{
				Display.getDisplay(this).setCurrent(aboutScreen);
            }
        }
		else if (c==backCommand)
		{
			Display.getDisplay(this).setCurrent(mainList);
		}
		else if (c==exitCommand)
		{
			this.exitApp();
		}
	}
	
	final public void exitApp()
	{
        destroyApp(false);
	    notifyDestroyed();
	}
	
	final public void showError()
	{
		if (ErrorState.hasError())
		{
			// For example, text "X" with code 45 gives "X, code = 45".
			String text=ErrorState.getErrorText()+", code = "+ErrorState.getErrorCode();
			errorAlert.setString(text);
	        Display.getDisplay(this).setCurrent(errorAlert);
		}
	}
	
	final public void showAlert(String error)
	{
		showAlertOn(error, "Error", null);
	}
	
	final public void showTitledAlert(String error, String title)
	{
		showAlertOn(error, title, null);
	}
	
	/**
	 * Creates a fresh alert with the default timeout. Given d, the alert returns to d afterwards.
	 * Otherwise it returns to the current screen, and nothing is shown while another alert is up,
	 * so a second alert does not replace one already showing.
	 */
	final public void showAlertOn(String error, String title, Displayable d)
	{
		Alert errorAlert=new Alert(title, error, null, AlertType.ERROR);
		if (d!=null)
		{
			Display.getDisplay(this).setCurrent(errorAlert, d);
		}
		else
		{
			Displayable current = Display.getDisplay(this).getCurrent();
			if (!(current instanceof Alert))
			    Display.getDisplay(this).setCurrent(errorAlert, current);
		}
	}
}

/*
 * Shows stored snapshots or explains why it cannot. reload clears the form and starts a thread
 * whose run asks SnapshotList to load from LogoResources.snapshotDirectory. On success the list
 * becomes the current screen. Otherwise the form shows one of three messages: no directory
 * configured (null), a missing directory (count -1), or no snapshots found. The dir setup command
 * opens the setup form when file access is enabled.
 */
package main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import sys.LogoResources;
import sys.RuntimeFlags;

/**
 * SnapshotViewer Class - loads the stored snapshots in the background and
 * explains why when none can be shown
 */
public final class SnapshotViewer extends Form implements Runnable, CommandListener
{
	private DVRMobileViewMIDlet midlet=null;
	private List listScreen=null;
	private SnapshotSetupForm setupScreen;
	private SnapshotList snapshotList=null;
	
    private javax.microedition.lcdui.Command exitCommand = null;
    private javax.microedition.lcdui.Command dirSetupCommand = null;
    
    /**
     * The dir setup command is offered only when RuntimeFlags.fileAccess is set.
     */
    public SnapshotViewer()
    {
        super("Snapshot Viewer");
        this.exitCommand = new Command("Exit", Command.BACK, 1);
        this.addCommand(exitCommand);

        this.dirSetupCommand = new Command("dir setup", Command.OK, 1);
        if (RuntimeFlags.fileAccess)
        {
	        this.addCommand(dirSetupCommand);
        }

        this.setCommandListener(this);
    }
    
	/**
	 * Delegates to the no-argument constructor for its commands, then gives SnapshotList this
	 * viewer so it can be referred back to.
	 */
	public SnapshotViewer(DVRMobileViewMIDlet midlet, List listScreen, SnapshotSetupForm setupScreen, LiveVideoCanvas liveScreen)
    {
		this();
		this.midlet=midlet;
		this.listScreen=listScreen;
		this.setupScreen=setupScreen;
		this.snapshotList = new SnapshotList(midlet, listScreen, setupScreen, liveScreen, this);
    }

    public final void run()
    {
        if (LogoResources.snapshotDirectory!=null)
        {
        	if (snapshotList.loadSnapshots())
        		Display.getDisplay(midlet).setCurrent(snapshotList);
        	else if (snapshotList.count==-1)
        		showMissingDir();
        	else
        		showNoSnapshot();
        }
        else
        	showNoDirectory();
    }

    /**
     * Clears the form before loading so an old message does not remain beside the new one. Each
     * call starts a new thread.
     */
    final public void reload()
    {
    	this.deleteAll();
		new Thread(this).start();
    }

    /**
     * Does not clear the form itself and relies on reload having done so.
     */
    final public void showNoSnapshot()
    {
		String text;
		if (RuntimeFlags.fileAccess)
			text="There is no snapshot in directory \'"+LogoResources.snapshotDirectory+"\', please try it again or click \'dir setup\' to setup a new directory";
		else
			text="There is no snapshot.";
		this.append(new StringItem(text, null));
    }
    
    
    private void showMissingDir()
    {
    	this.deleteAll();
		String text="The directory for storing snapshots ("+LogoResources.snapshotDirectory+") is missing, please click \'dir setup\' to re-set";
		this.append(new StringItem(text, null));
    }
    
    private void showNoDirectory()
    {
    	this.deleteAll();
		String text="The directory for storing snapshots doesn\'t setup, please click \'dir setup\' to setup.";
		this.append(new StringItem(text, null));
    }
    
    /**
     * Exit returns to the menu list, or ends the application when no list was given. Dir setup
     * refreshes the setup form before showing it.
     */
    public final void commandAction(javax.microedition.lcdui.Command c, Displayable s)
    {
        if (c==exitCommand)
        {
        	if (listScreen!=null)
        		Display.getDisplay(midlet).setCurrent(listScreen);
        	else
        		midlet.exitApp();
        }
        else if (c==dirSetupCommand)
        {
       		setupScreen.refresh(null);
       		Display.getDisplay(midlet).setCurrent(setupScreen);
        }
    }
}

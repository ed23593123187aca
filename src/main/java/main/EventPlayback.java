/*
 * Fetches the DVR event table on a background thread and lets the user browse it and start
 * playback of one event. This Form only shows a waiting message; the real UI is eventList.
 * loadEvents parses up to 1000 rows into parallel arrays of text, channel, value and type, plus
 * one start time per 100 rows. showEventPages lists pages of 100 labelled by time, and
 * showEventPage, nextWindow and prevWindow show 20 rows of the chosen page at a time. inPage,
 * pageStart, rangeEnd, pageIndex and pagesInRange carry that position between commands. Choosing a
 * row passes its type, channel and value to the live canvas, and Next or Prev 1000 reload the
 * arrays.
 */
package main;

import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import http.DvrClient;

import parser.LogDateParser;

import sys.ErrorState;
import sys.LogoResources;

/**
 * EventPlayback Class - downloads the DVR event list and shows it in pages
 * of 100 events, browsed 20 at a time
 */
public final class EventPlayback extends Form implements Runnable, CommandListener
{
    /**
     * The 20-row commands are offered only inside a page and the 1000 commands only on the page
     * list. commandAction tells them apart by identity.
     */
    Command okCommand = new Command("OK", Command.OK, 1);
    Command backCommand = new Command("Back", Command.BACK, 1);
    Command next20Command = new Command("Next 20", Command.OK, 2);
    Command prev20Command = new Command("Prev 20", Command.OK, 2);
    Command next1000Command = new Command("Next 1000", Command.OK, 2);
    Command prev1000Command = new Command("Prev 1000", Command.OK, 2);
    
    private DVRMobileViewMIDlet midlet = null;

    private Form parentForm;
    private LiveVideoCanvas liveScreen = null;
    private List eventList = null;
    Thread loader;

    /**
     * Used only for the first request; later batches pass NEXT or PRE directly.
     */
    private String direction = "START";
    private int selectedPage = 0;
    private int selectedEvent = 0;
    private boolean inPage = false;
    private int pageIndex = 0;
    private int eventCount = 0;
    private int pageCount = 0;
    private int pageEventCount = 0;
    private int pageStart = 0;
    private int rangeEnd = 0;
    private int pagesInRange = 0;
    private int windowEnd = 0;
    /**
     * Parallel arrays indexed by slot. eventTimes has one entry per 100 slots, so 1000 slots give
     * 10 page labels.
     */
    private String[] eventTexts = new String[1000];
    private int[] eventChannels = new int[1000];
    private int[] eventValues = new int[1000];
    private char[] eventTypes = new char[1000];
    private long[] eventTimes = new long[10];
	/**
	 * One Date is reused to format every row and page label.
	 */
	Date date = new Date();

    public EventPlayback(DVRMobileViewMIDlet midlet, Form parentForm)
    {
        super("Event playback");
        this.midlet=midlet;
        this.parentForm=parentForm;
        this.eventList = new List("Event playback", List.IMPLICIT);
        this.eventList.setCommandListener(this);        

        if (LogoResources.getScaledLogo()!=null)
        {
			ImageItem item = new ImageItem(null, LogoResources.getScaledLogo(), Item.LAYOUT_CENTER, null);
			this.append(item);
        }

		StringItem item=new StringItem(null, "Connecting to DVR, please wait awile");
		item.setLayout(Item.LAYOUT_CENTER);
		this.append(item);
    }
    
    /**
     * Clears the old error, list and commands so that nothing from a previous batch can be chosen
     * while the new one loads. The canvas must be given here because choosing a row uses it.
     */
    final public void startLoading(LiveVideoCanvas liveScreen)
    {
    	this.liveScreen=liveScreen;
        ErrorState.clearError();
        this.eventList.deleteAll();
        this.eventList.removeCommand(this.okCommand);
        this.eventList.removeCommand(this.backCommand);
        this.eventList.removeCommand(this.next1000Command);
        this.eventList.removeCommand(this.prev1000Command);
        this.loader = new Thread(this);
        this.loader.start();
    }
    
    /**
     * Releases the DVR session asynchronously, then shows the pending error.
     */
    private void finishWithError()
    {
        DvrClient.forceKickAsync();
    	midlet.showError();
    }
    
    /**
     * An exception from loadEvents is reported like any other error, so ErrorState decides whether
     * the list is shown.
     */
    final public void run()
    {
        // A failed login ends the thread before any event request is made.
        DvrClient.login();
        
        if (ErrorState.hasError())
        {
        	finishWithError();
            return;
        }

        try
        {
        	loadEvents(this.direction);
        }
        catch (Exception e) {
            ErrorState.reportErrorWithCause(100, e);
        }
        if (ErrorState.hasError())
        {
        	finishWithError();
            return;
        }
        this.showEventPages();
    	this.eventList.addCommand(this.backCommand);	
        Display.getDisplay(midlet).setCurrent(this.eventList);
    }

    /**
     * With no thread id nothing is requested and eventCount keeps its old value. The header row,
     * up to the first "</td></tr>" plus one more character, is skipped before the rows are parsed.
     */
    private void loadEvents(String direction)  throws Exception
    {
        if (DvrClient.getThreadId()!=null)
        {
            String responce = DvrClient.httpGet("/event.get?"+direction+"&THREAD_ID="+DvrClient.getThreadId());
            int index=0;
            int index2=0;
            int index3=0;
            int slot=0;
            long millis=0;

            index=responce.indexOf("No available items!");
		    if (index!=-1)
		    {
		        ErrorState.reportError(44);
		        this.eventCount = 0;
		    	return;
		    }  	
            index=responce.indexOf("</td></tr>");
            if (index!=-1)
            {
            	if (index+11<=responce.length())
            	{
            		responce=responce.substring(index+11, responce.length());
            	}
				else
				{
			        ErrorState.reportError(44);
			        this.eventCount = 0;
				}
	        }
            
            // each table row: id, time in seconds, channel, value, event type
            for (int eventNumb = 0; eventNumb < 1000; eventNumb++)
            {
            	this.eventTexts[slot] = "";

		        index=responce.indexOf("<tr><td>");
		        // Each cut past "</td><td>" skips its 9 characters; this first cut drops the id
		        // column.
		        responce = responce.substring(responce.indexOf ("</td><td>") + 9, responce.length());

		        index2 = responce.indexOf("</td><td>");
		        responce = responce.substring(index2 + 9, responce.length());
		        index3 = responce.indexOf("</td><td>");
		        millis = Long.parseLong(responce.substring(0, index3)) * 1000L;
		        date.setTime(millis);
		        // Records the times of events 0, 100, 200 and so on, the first of each page, as page
		        // labels. A row filtered out below is overwritten by the next one in its slot.
		        if (slot % 100 == 0)
		        {
		        	eventTimes[slot / 100] = millis;
		        }
            	eventTexts[slot] += LogDateParser.toDateTime (date.toString()) + ", ";
		        responce = responce.substring(index3 + 9, responce.length());
		        index = responce.indexOf("</td><td>");
		        eventChannels[slot] = Integer.parseInt(responce.substring(0, index));
		        // Rows from other channels are dropped. slot does not advance, so the next row
		        // reuses the slot.
		        if (this.channelFilter != 0 && eventChannels[slot] != this.channelFilter)
		        {
		        	eventTexts[slot] = "";
		        	index = responce.indexOf("</td></tr>");
		        	if (index != -1 && index + 11 <= responce.length())
				        responce = responce.substring(index + 11, responce.length());
		        	// Parsing stops once 30 characters or fewer remain, leaving the table's tail
		        	// unread.
		        	if (responce.length()<=30) break;
		        	continue;
		        }
		        eventTexts[slot] += "on channel " + responce.substring(0, index) + ", ";
		        responce = responce.substring(index + 9, responce.length());
		        index = responce.indexOf("</td><td>");
		        eventValues[slot] = Integer.parseInt(responce.substring(0, index));
		        responce = responce.substring(index + 9, responce.length());
		        index = responce.indexOf("</td></tr>");
		        eventTypes[slot] = responce.substring(0, index).charAt(0);
		        String typeDesc = "";
		        switch (eventTypes[slot])
		        {
		          case 'A':
		            typeDesc = typeDesc + "Alarm";
		            break;
		          case 'M':
		            typeDesc = typeDesc + "Motion";
		            break;
		          case 'L':
		          default:
		            typeDesc = typeDesc + "Loss";
		          break;
		        }

		        eventTexts[slot] += responce.substring(0, index) + " event";
		        // Skips the 10-character "</td></tr>" that ends the row.
		        responce = responce.substring(index + 10, responce.length());
		        
		        slot += 1;
		        if (responce.length()<=30) break;
            }
            // eventCount is the number of filled slots. A full unfiltered batch of 1000 is kept as
            // is; otherwise a last slot with empty text is not counted.
            this.eventCount = slot;
            if (this.channelFilter == 0 && slot >= 1000)
		    	return;

    		if (slot > 0 && "".equals(eventTexts[slot - 1]))
    			this.eventCount -= 1;
        }
    }

    /**
     * 0 keeps rows from every channel; any other value keeps only rows of that channel.
     */
    int channelFilter = 0;

    private void showEventPages() {
      this.inPage = false;
      this.pageIndex = 0;
      this.eventList.setTitle("Event playback");
      this.eventList.deleteAll();
      this.eventList.removeCommand (this.next20Command);
      this.eventList.removeCommand (this.prev20Command);
      this.eventList.addCommand (this.okCommand);
      this.eventList.addCommand (this.next1000Command);
      this.eventList.addCommand (this.prev1000Command);
      // Pages of 100, rounded up below 1000 events: 250 events give 3 pages, and exactly 1000 give
      // 10.
      this.pageCount = (this.eventCount / 100);
      if (this.eventCount < 1000) {
        if (this.eventCount % 100 != 0)
          this.pageCount += 1;
      }
      for (int index = 0; index < this.pageCount; index += 1)
      {
    	  // Each page is labelled with the time of its first event, recorded in loadEvents.
    	  this.date.setTime(this.eventTimes[index]);
    	  String pageRange = LogDateParser.toDateTime(this.date.toString());
    	  this.eventList.append("List " + pageRange + "~", null);
      }
    }

    /**
     * For example, page 2 of 250 events gives pageStart 200, rangeEnd 250, 50 events, pagesInRange
     * 3, windowEnd 220, and the title "Event 201 - 220, Max - 250".
     */
    private void showEventPage() {
      this.selectedPage = this.eventList.getSelectedIndex();
      // an empty page list has no page to open
      if (this.selectedPage < 0)
        return;
      this.eventList.deleteAll();
      this.pageIndex = 0;
      this.pageStart = (this.selectedPage * 100);
      this.rangeEnd = (this.pageStart + 100);
      if (this.rangeEnd > this.eventCount)
        this.rangeEnd = this.eventCount;
      this.pageEventCount = (this.rangeEnd - this.pageStart);
      this.pagesInRange = (this.pageEventCount / 20);
      if (this.pageEventCount % 20 != 0)
        this.pagesInRange += 1;
      if (this.pageStart + 20 < this.rangeEnd)
        this.windowEnd = (this.pageStart + 20);
      else
        this.windowEnd = this.rangeEnd;
      this.eventList.setTitle("Event " + (this.pageStart + 1) + " - " + this.windowEnd + ", Max - " + this.rangeEnd);
      for (int index = this.pageStart; index < this.windowEnd; index += 1) {
        this.eventList.append(this.eventTexts[index], null);
      }
      this.inPage = true;
      this.eventList.removeCommand (this.next1000Command);
      this.eventList.removeCommand (this.prev1000Command);
      this.eventList.addCommand (this.next20Command);
      this.eventList.addCommand (this.prev20Command);
    }

    /**
     * Moves to the next 20 rows of the page and wraps to the first window after the last.
     * Continuing the example, pageIndex 2 shows events 241 to 250, and the next call returns to
     * 201.
     */
    private void nextWindow() {
      this.pageIndex += 1;
      if (this.pageIndex >= this.pagesInRange)
        this.pageIndex = 0;
      this.eventList.deleteAll();
      this.windowEnd = (this.pageStart + (this.pageIndex + 1) * 20);
      this.windowEnd = (this.windowEnd < this.rangeEnd ? this.windowEnd : this.rangeEnd);
      this.eventList.setTitle("Event " + (this.pageStart + this.pageIndex * 20 + 1) + " - " + this.windowEnd + ", Max - " + this.rangeEnd);
      for (int index = this.pageStart + this.pageIndex * 20; index < this.windowEnd; index += 1)
        this.eventList.append(this.eventTexts[index], null);
    }

    /**
     * Moves to the previous window, wrapping from the first window to the last.
     */
    private void prevWindow()
    {
      this.pageIndex -= 1;
      if (this.pageIndex < 0)
        this.pageIndex = (this.pagesInRange - 1);
      this.eventList.deleteAll();
      this.windowEnd = (this.pageStart + (this.pageIndex + 1) * 20);
      this.windowEnd = (this.windowEnd < this.rangeEnd ? this.windowEnd : this.rangeEnd);
      this.eventList.setTitle("Event " + (this.pageStart + this.pageIndex * 20 + 1) + " - " + this.windowEnd + ", Max - " + this.rangeEnd);
      for (int index = this.pageStart + this.pageIndex * 20; index < this.windowEnd; index += 1)
        this.eventList.append(this.eventTexts[index], null);
    }

    public final void commandAction(javax.microedition.lcdui.Command c, Displayable s) {
      if ((c == List.SELECT_COMMAND) || (c==this.okCommand)) {
        if (!this.inPage) {
          showEventPage();
        } else {
          Display.getDisplay(midlet).setCurrent(this.liveScreen);
          // Absolute event index: the page start plus the window offset plus the row. Page start
          // 200, window 1 and row 3 give 223.
          this.selectedEvent = (this.pageStart + this.pageIndex * 20 + this.eventList.getSelectedIndex());
          this.liveScreen.setMode(this.eventTypes[this.selectedEvent]);
          this.liveScreen.startFrameDecode(this.eventChannels[this.selectedEvent], 0, this.eventValues[this.selectedEvent]);
        }
      }
      if (c == this.next20Command) {
        nextWindow();
      }
      if (c == this.prev20Command) {
        prevWindow();
      }
      // The shared preparation for both reload directions.
      if (c == this.next1000Command || c == this.prev1000Command) {
        // Nothing is listed or offered while a batch loads, as in startLoading.
        this.eventList.deleteAll();
        this.eventList.removeCommand(this.okCommand);
        this.eventList.removeCommand(this.next1000Command);
        this.eventList.removeCommand(this.prev1000Command);
      }
      if (c == this.next1000Command) {
        // Loads the next batch off the event thread. The outer Thread runs the inner one's run(),
        // and a failure is shown as an error.
        new Thread(new Thread() {
          public void run() {
            try
            {
              EventPlayback.this.loadEvents("NEXT");
              EventPlayback.this.showEventPages();
            }
            catch (Exception ex) {
              ErrorState.reportErrorWithCause(100, ex);
              EventPlayback.this.finishWithError();
            }
          }
        }).start();
      }
      if (c == this.prev1000Command) {
        new Thread(new Thread() {
          public void run() {
            try {
              EventPlayback.this.loadEvents("PRE");
              EventPlayback.this.showEventPages();
            }
            catch (Exception ex) {
              ErrorState.reportErrorWithCause(100, ex);
              EventPlayback.this.finishWithError();
            }
          }
        }).start();
      }
      // Inside a page, Back returns to the page list. On the page list it releases the session and
      // goes to the parent form, or exits when there is none.
      if (c == this.backCommand) {
        if (this.inPage) {
          showEventPages();
        } else {
            DvrClient.forceKickAsync();
            if (parentForm!=null)
            	Display.getDisplay(midlet).setCurrent(parentForm);
            else
            	midlet.exitApp();
        }
      }
    }

}

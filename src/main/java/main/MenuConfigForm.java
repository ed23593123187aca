package main;

import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import http.DvrClient;
import parser.ConfigItem;
import parser.LogDateParser;
import parser.PackedTimeCode;
import sys.ErrorState;
import sys.ImageUtils;
import sys.LogoResources;

/**
 * Loads the DVR menu table on a background thread, walks it through lists and a form, and sends
 * edited values back as one query string.
 */
public final class MenuConfigForm extends Form implements Runnable, CommandListener {
	// commands for different zone
	Command nextCommand = new Command("Next", Command.OK, 1);
	Command okCommand = new Command("OK", Command.OK, 1);
	Command backCommand = new Command("Back", Command.BACK, 1);
	// the mainly UI items
	private DVRMobileViewMIDlet midlet = null;
	private Form parentForm = null;
	private List parentList = null;
	private boolean okEnabled = true;
	// the basic menu table
	private ConfigItem[] items = null;
	private int itemCount = 0;
	// different displaying zone
	private List menuList = null;
	private List channelList = null;
	private List alertList = null;
	private List periodList = null;
	SlotForm configForm = null;
	// current operation status for system menu
	private int[] selections = new int[15];
	private int depth = 0;
	private boolean formShown = false;
	private boolean pickingChannel = false;
	private boolean pickingAlert = false;
	private boolean pickingPeriod = false;
	private int channelIndex = -1;
	private long channelBase = 0L;
    private int periodIndex = -1;
	private int groupId = 0;
	// loader thread
	Thread loaderThread = null;
	
	// overload constructor is to construct the Menu Config under upper level List
	public MenuConfigForm(DVRMobileViewMIDlet midlet, List parentList) {
		super("Menu Config");
		this.parentList = parentList;
		this.midlet = midlet;
        // construct the form
        buildUi();
	}
	
	// overload constructor is to construct the Menu Config under upper level Form
	public MenuConfigForm(DVRMobileViewMIDlet midlet, Form parentForm) {
		super("Menu Config");
		this.parentForm = parentForm;
		this.midlet = midlet;
		// construct the form
		buildUi();
	}
	
	// construct the Menu Config screen UI
	private void buildUi() {
		// root list
		menuList = new List("Menu Config", List.IMPLICIT);
		// listen to selections
		menuList.setCommandListener(this);
		// channel list
		channelList = new List("please choice channel", List.IMPLICIT);
		channelList.addCommand(nextCommand);
		channelList.addCommand(backCommand);
		channelList.setCommandListener(this);
		// alert list
		alertList = new List("please choice alert", List.IMPLICIT);
		alertList.addCommand(nextCommand);
		alertList.addCommand(backCommand);
		alertList.setCommandListener(this);
		// period list
		periodList = new List("please choice period", List.IMPLICIT);
		periodList.addCommand(nextCommand);
		periodList.addCommand(backCommand);
		periodList.setCommandListener(this);
		// config form
		configForm = new SlotForm();
		configForm.addCommand(backCommand);
		configForm.setCommandListener(this);
		// selection array
		for (int i = 0; i < 15; i++)
			selections[i] = -1;
		// loading screen
		if (LogoResources.getScaledLogo() != null)
			append(new ImageItem(null, LogoResources.getScaledLogo(),
									Item.LAYOUT_CENTER, null));
		StringItem label = new StringItem(null, "Connecting to DVR, please wait awile");
        label.setLayout(Item.LAYOUT_CENTER);
        append(label);
	}
	
	// reset the state and start loading the menu table
	public final void startLoad(boolean enableOk) {
		okEnabled = enableOk;
		// OK appears on the form only when changes may be sent; commandAction checks the same
		// flag.
		if (okEnabled)
			configForm.addCommand(okCommand);
		else configForm.removeCommand(okCommand);
		
		// The root list carries no commands while loading; Next and Back are added once the table
		// is in.
		menuList.deleteAll();
		menuList.removeCommand(nextCommand);
		menuList.removeCommand(backCommand);
		
		formShown = false;
		pickingChannel = false;
		pickingAlert = false;
        pickingPeriod = false;
		channelIndex = -1;
		channelBase = 0L;
        periodIndex = -1;
		groupId = 0;
		
		// thread to load system council information
		loaderThread = new Thread(this);
		loaderThread.start();
	}
	
	// jump out when facing an error
	private void exitMenu() {
		// politely kick
		DvrClient.forceKickAsync();
		// show errors
		midlet.showError();
	}
	
	// the loading thread
	public final void run() {
		// try to login to DVR server
		DvrClient.login();
		// Each step needs the one before it; any error closes the session and shows the error.
		if (ErrorState.hasError()) {
			exitMenu();
			return;
		}
		
		// set language
		DvrClient.setLanguage(0);
		if (ErrorState.hasError()) {
			exitMenu();
			return;
		}
		
		// load authority configure
		DvrClient.loadAuthConfig();
		if (ErrorState.hasError()) {
			exitMenu();
			return;
		}
		
		// get the table from parser
		items = DvrClient.getConfigParser().getEntries();
		itemCount = DvrClient.getConfigParser().getCount();
		
		// make up the root list from table
		showRootMenu();
		
		// show the top menu table
        menuList.addCommand(backCommand);
        Display.getDisplay(midlet).setCurrent(menuList);
	}
	
	// show root menu list
	private void showRootMenu() {
		menuList.addCommand(nextCommand);
		depth = 0;
		for (int i = 0; i < 15; i++)
			selections[i] = -1;
		fillGroupList();
	}
	
	// construct the pieces into a group
	private void fillGroupList() {
		// The root level is the level of the first table entry, so the table must hold at least
		// one item.
		groupId = items[0].level;
		menuList.deleteAll();
		for (int i = 0; i < itemCount; i++) {
			if (items[i].level == groupId)
				menuList.append(items[i].name, null);
		}
	}
	
	// show the item which was selected
	private void onItemSelected(int index) {
		// get the broup id current
		int id = 0;
		// which mode do we in
		if (formShown) return;
		
		// depth rises on every pick, including channel, alert and period picks, so each one takes
		// its own stack entry.
		depth++;
		if (pickingChannel || pickingAlert || pickingPeriod) {
			if (pickingChannel) {
				selections[depth] = -2;
				pickingChannel = false;
				// List row 0 is the channel at min. Example: min 4 and row 2 give channel 6, shown
				// as "CH 7".
				channelIndex = index + (int) channelBase;
				if (items[selections[depth - 1]].name.equals("Per Camera Config")) {
					// goto period selection routine
					pickingPeriod = true;
                    periodIndex = -1;
					periodList.deleteAll();
					periodList.append("Day", null);
					periodList.append("Night", null);
					periodList.append("Weekend", null);
					Display.getDisplay(midlet).setCurrent(periodList);
					return;
				}
					Display.getDisplay(midlet).setCurrent(menuList);
			}
			else if (pickingAlert) {
				selections[depth] = -3;
				pickingAlert = false;
				// An alert set is kept in channelIndex, so createItem and sendChanges look up its
				// value like a channel.
				channelIndex = index;
				Display.getDisplay(midlet).setCurrent(menuList);
			}
			else {
				selections[depth] = -4;
				pickingPeriod = false;
				periodIndex = index;
			}
			// show the group
			if (selections[depth] == -4) {	// period selected
				// After a period pick the stack ends in [item, -2, -4], so the menu item is two
				// levels down. Example: item 12 at depth 1, channel at 2 and period at 3 give id
				// 13 and the group of item 12.
				id = selections[depth - 2] + 1;
				// make the focus of next group
				groupId = items[selections[depth - 2]].level;
			}
			else {
				id = selections[depth - 1] + 1;
				// make the focus of next group
				groupId = items[selections[depth - 1]].level;
			}
			
			showGroup(id);
		}
		else {
			String selString = menuList.getString(index);
			for (int i = 0; i < itemCount; i++) {
				// Lookup is by display name within the current level across the whole table; the
				// first match wins, so a name repeated at the same level in another branch
				// resolves to the earlier entry. With no match id stays 0.
				if (items[i].level == groupId && items[i].name.equals(selString)) {
					id = i;
					break;
				}
			}
			// set up the selection position
			selections[depth] = id;
			// check the next entry whether we should configure in a specialization way
			if (items[id + 1].type.equals("CAMSEL")) {
				pickingChannel = true;
				channelIndex = -1;
				channelList.deleteAll();
				channelBase = items[id + 1].min;
				for (long i = channelBase; i <= items[id + 1].max; i++)
					channelList.append("CH " + (i + 1), null);
				// show the channel list
				Display.getDisplay(midlet).setCurrent(channelList);
			}
			else if (items[id + 1].type.equals("ALTSEL")) {
				pickingAlert = true;
				channelIndex = -1;
				alertList.deleteAll();
				for (long i = items[id + 1].min; i <= items[id + 1].max; i++)
					alertList.append("Set " + (i + 1), null);
				// show the alert set
				Display.getDisplay(midlet).setCurrent(alertList);
			}
			else {
				// show the group
				showGroup(id);
			}
		}
		
	}
	
	// select item to go into next group
	private void showGroup(int id) {
		boolean folder = false;
		// The table is flat and a higher level means deeper nesting, so a deeper entry right after
		// id means id has children.
		if (items[id + 1].level > groupId)
			folder = true;
		// make sure the items is a group
		if (folder) {
			groupId = items[id + 1].level;
			folder = false;
			int i;
			// Scan the run of children: any deeper entry before the run ends makes this a submenu
			// list, otherwise the children become form fields.
			for (i = id + 2; i < itemCount; i++) {
				if (items[i].level > groupId) {
					folder = true;
					break;
				}
				else if (items[i].level < groupId)
					break;
			}
		}
		
		// append the item in this group
		if (folder) {
			// construct the list
			menuList.deleteAll();
			menuList.append(items[id + 1].name, null);
			int i;
			for (i = id + 2; i < itemCount; i++) {
				if (items[i].level == groupId) {
					// These entries are listed only when the parser reports quick record as
					// enabled.
					if (items[i].name.equals("ezRecord Setup") || items[i].name.equals("QuickRecord Setup")) {
						if (DvrClient.getConfigParser().hasPresetRecord())
							menuList.append(items[i].name, null);
					}
					else menuList.append(items[i].name, null);
				}
				else if (items[i].level < groupId)
					break;
			}
			
			// When the group was entered through a channel, alert or period pick, the first row
			// added above is dropped.
			if (selections[depth] < 0)
				menuList.delete(0);
		}
		else { // fill the form
			// set form mode/flag
			formShown = true;
			configForm.deleteAll();
			// A whole group of fields is shown when id has children at groupId or is itself a
			// selector entry; otherwise only item id goes on the form.
			if (groupId > items[id].level || items[id].type.equals("CAMSEL") || items[id].type.equals("ALTSEL")) {
				// add button group
				int i;
				for (i = id + 1; i < itemCount && items[i].level == groupId; i++) {	// match group id
					// Selector entries only drive the pickers and get no field.
					if (items[i].type.equals("CAMSEL") || items[i].type.equals("ALTSEL"))
						continue;
					// DST zone
					if (items[i].type.equals("DST")) {
						// get packed time
						long packed = Long.parseLong(items[i].values[0]);
						PackedTimeCode tc = new PackedTimeCode(packed);
						// A DST item takes five form positions: the slotted label, then four plain
						// fields, in the order sendChanges reads them.
						configForm.addSlot(new StringItem(items[i].name + " : ", null), i);
						// construct month
						configForm.append(
								new TextField("Month(1-12)", tc.getMonth() + "",
											  2, TextField.NUMERIC));
						// construct week
						configForm.append(
								new TextField("Week(1-5)", tc.getWeek() + "",
										1, TextField.NUMERIC));
						// construct day of week
						configForm.append(
								new TextField("day(Sun=0, Mon=1, etc.)", tc.getDayOfWeek() + "",
										1, TextField.NUMERIC));
						// construct time
						DateField time = new DateField("hour:min", DateField.TIME);
						// Packed seconds become milliseconds for the DateField; sendChanges
						// divides by 1000 on the way back.
						Date date = new Date(tc.getTotalSeconds() * 1000L);
						time.setDate(date);
						configForm.append(time);
					}
					else {
						Item item = createItem(items[i]);
						if (item != null)
							configForm.addSlot(item, i);
					}
				}
			}
			else {
				// only one item
				Item item = createItem(items[id]);
				if (item != null)
					configForm.addSlot(item, id);
			}
			// show the configure form
			Display.getDisplay(midlet).setCurrent(configForm);
		}
	}
	
	// create Item according the string of control type
	private Item createItem(ConfigItem item) {
		Item ret = null;
		Item control = null;
		int size = 0;
		String range = null;
		String value = null;
		
		String orientation = item.spec.trim();
		// A spec of "(null)" or empty marks a control not shown on mobile; type NONE then yields
		// null, which callers skip.
		if (!orientation.equals("(null)") && !orientation.equals("")) {
			if (item.values.length > 1) {
                if (periodIndex != -1)
                    value = item.values[channelIndex * 3 + periodIndex];
                else if (channelIndex != -1)
                    value = item.values[channelIndex];
                else value = item.values[0];
            }
			else value = item.values[0];
			
            if (item.editable == 1) {	// editable
                // add control according to control type
                if (item.type.equals("TEXT"))
                    control = new TextField(item.name, value, Math.max(1, value.length()), TextField.UNEDITABLE);
                else if (item.type.equals("VIRTKB")) {
                    // process the password setup
                    if (item.name.equals("Password ")) {
                    	size = (int) item.max;
	                    control = new TextField(item.name, value, size, TextField.PASSWORD);
                    }
                    else {
                    	size = (int) item.max;
	                    control = new TextField(item.name, value, size, TextField.ANY);
                    }
                }
                else if (item.type.equals("INT")) {
                    range = item.min + "" + "-" + item.max;
                    String max_s = "";
                    if (item.unit != null && !item.unit.equals("(null)") && !item.unit.equals("")) {
                        max_s = item.unit;
                    }
                    // Field width is the digit count of max, e.g. 4 for 9999; the label carries
                    // the range and unit, e.g. "Name(0-100 sec)".
                    control = new TextField(item.name + "(" + range + " " + max_s
                            + ")", value, Long.toString(item.max).length(),
                            TextField.NUMERIC);
                }
                else if (item.type.equals("STR")) {
                	control = new ChoiceGroup(item.name, ChoiceGroup.EXCLUSIVE);
                	// special deal with the NormalPPS control
                	if (periodIndex != -1 && item.name.equals("Normal PPS")) {
                		// Lists only options that keep the total PPS used by this block and period
                		// within the maximum once the current option is swapped out. Example: 100
                		// used, current 30, max 120: option 50 gives 120 and is listed, 60 gives
                		// 130 and is left out.
                		int block = ImageUtils.getBlockIndex(channelIndex + 1, DvrClient.getLoginParser().getModelId());
                		float baseline = DvrClient.getConfigParser().getMatrixValue(block, periodIndex);
                		float max = DvrClient.getConfigParser().getPps();
                		float last = Float.parseFloat(item.options[Integer.parseInt(value)]);
                		for (int i = 0; i < (int) (item.max + 1); i++) {
                			if (item.options[i] == null) continue;
                			float current = baseline - last + Float.parseFloat(item.options[i]);
                			if (current <= max)
                				((ChoiceGroup) control).append(item.options[i], null);
                		}
                		((ChoiceGroup) control).setSelectedIndex(Integer.parseInt(value), true);
                	}
                	else {
	                	// The stored value is used directly as the choice position, and
	                	// sendChanges sends the selected position back as the new value.
	                	for (int i = 0; i < (int) (item.max + 1); i++)
	                		if (item.options[i] != null)
	                			((ChoiceGroup) control).append(item.options[i], null);
	                	((ChoiceGroup) control).setSelectedIndex(Integer.parseInt(value), true);
                	}
                }
                else if (item.type.equals("ONOFF") || item.type.equals("YESNO")) {
                	control = new ChoiceGroup(item.name, ChoiceGroup.EXCLUSIVE);
                	for (int i = 0; i < (int) (item.max + 1); i++)
                		if (item.options[i] != null)
                			((ChoiceGroup) control).append(item.options[i], null);
                	((ChoiceGroup) control).setSelectedIndex(Integer.parseInt(value), true);
                }
                else if (item.type.equals("HOUR_MIN") ||
                		item.type.equals("WEEKTIME") || item.type.equals("TIMEONLY")) {
                    // construct time field
                	control = new DateField(item.name, DateField.TIME);
                	// get the time from value
                	Date time = new Date(Long.parseLong(value) * 1000);
                	((DateField) control).setDate(time);
                } else if (item.type.equals("DATEONLY")) {	// masked out hour field and minute field
                	control = new DateField(item.name, DateField.DATE);
                	// get the time from value
					Date date = new Date(Long.parseLong(value) * 1000);
					((DateField) control).setDate(date);
                } else {
                    control = new StringItem(item.name, value);
                }
            } else {
                // add control according to control type
                if (item.type.equals("TEXT"))
                    control = new TextField(item.name, value, Math.max(1, value.length()), TextField.UNEDITABLE);
                else if (item.type.equals("VIRTKB")) {
                    // process the password setup
                    if (item.name.equals("Password ")) {
                    	size = (int) item.max;
	                    control = new TextField(item.name, value, size, TextField.PASSWORD | TextField.UNEDITABLE);
                    }
                    else {
                    	size = (int) item.max;
	                    control = new TextField(item.name, value, size, TextField.UNEDITABLE);
                    }
                }
                else if (item.type.equals("INT")) {
                    range = item.min + "" + "-" + item.max;
                    String max_s = "";
                    if (item.unit != null && !item.unit.equals("(null)") && !item.unit.equals("")) {
                        max_s = item.unit;
                    }
                    control = new TextField(item.name + "(" + range + " " + max_s
                            + ")", value, Long.toString(item.max).length(),
                            TextField.UNEDITABLE);
                }
                else if (item.type.equals("STR") || item.type.equals("ONOFF")
                        || item.type.equals("YESNO")) {
                	control = new ChoiceGroup(item.name, ChoiceGroup.EXCLUSIVE);
                	// A read-only choice lists only the current option, so it always sits at
                	// position 0.
                	for (int i = 0; i < (int) (item.max + 1); i++)
                		if (item.options[i] != null && i == Integer.parseInt(value))
                			((ChoiceGroup) control).append(item.options[i], null);
                	((ChoiceGroup) control).setSelectedIndex(0, true);
                }
                else if (item.type.equals("HOUR_MIN") ||
                		item.type.equals("WEEKTIME") || item.type.equals("TIMEONLY")) {
                	// Stored times are seconds since the epoch, shown read-only as text built from
                	// Date.toString.
                	Date time = new Date(Long.parseLong(value) * 1000);
                	// construct the time input field
                	String timeStr = LogDateParser.toTime(time.toString());
                	control = new TextField(item.name, timeStr, timeStr.length(), TextField.UNEDITABLE);
                }
                else if (item.type.equals("DATEONLY")) {	// masked out hour field and minute field
                	Date date = new Date(Long.parseLong(value) * 1000);
                	// construct the date input field
                	String dateStr = LogDateParser.toDate(date.toString());
                	control = new TextField(item.name, dateStr, dateStr.length(), TextField.UNEDITABLE);
                }
                else {
                    control = new StringItem(item.name, value);
                }
            }
            ret = control;
		}
		else {
			// check whether it is a separator
        	if (!item.type.equals("NONE"))
        		ret = new StringItem(item.name, "don't support on mobile");
		}
		return ret;
	}
	
	// back to upper level menu
	private void goBackOne() {
		int id = 0;
		
		// Back from a form reached through a period pick returns to the period list with no period
		// chosen.
		if (selections[depth] == -4) {
			periodIndex = -1;
			Display.getDisplay(midlet).setCurrent(periodList);
			pickingPeriod = true;
			depth--;
			return;
		}
		// back to channelList/alertList
		if (selections[depth] == -2 || selections[depth] == -3) {
			channelIndex = 0;
			if (selections[depth] == -2) {
				Display.getDisplay(midlet).setCurrent(channelList);
				pickingChannel = true;
                if (pickingPeriod)
                    pickingPeriod = false;
            }	
			else {
				Display.getDisplay(midlet).setCurrent(alertList);
				pickingAlert = true;
			}
			depth--;
			return;
		}
		
		// we should leave period selection screen
		if (pickingPeriod) {
			pickingPeriod = false;
			pickingChannel = true;
			Display.getDisplay(midlet).setCurrent(channelList);
		}
		else { 	// OK, we should on the request screen
			if (pickingChannel || pickingAlert) {
				if (pickingChannel)
					pickingChannel = false;
				if (pickingAlert)
					pickingAlert = false;
				Display.getDisplay(midlet).setCurrent(menuList);
			}
			else {
				if (formShown) {
					formShown = false;
					Display.getDisplay(midlet).setCurrent(
                            (selections[depth] == -4) ? periodList : menuList);
				}
			}	
		}
		
		// roll back
		depth--;
		
		// The entry now on top decides the rebuild: -1 is the root group, a pick rebuilds the
		// group after its selector entry, an index reshows that item's group.
		if (selections[depth] == -1) {
			fillGroupList();
			return;
		}
		else if (selections[depth] == -2 || selections[depth] == -3) {
			// show the group
			id = selections[depth - 1] + 1;
			// make the focus of next group
			groupId = items[selections[depth - 1]].level;
			showGroup(id);
			return;
		}
		
		// update focus group id
		groupId = items[selections[depth]].level;
		// construct the list
		showGroup(selections[depth]);
	}
	
	private void sendChanges() {
		String query = "";
		boolean applyChanges = false;
		Item item = null;
		String cfgItem = null;
		String value = null;
		int index = 0;
		int valueIndex = 0;
		String item_v = null;
		int new_v = 0;
		long seconds = 0L;
		boolean nightDaySetStatusChg = false;
		long dayStart = 0L;
		long dayEnd = 0L;
		long nightStart = 0L;
		long nightEnd = 0L;
		long weekendStart = 0L;
		long weekendEnd = 0L;
		Date date;
		char c;
		
		for (int i = 0; i < configForm.size(); i++) {
			index = configForm.getSlot(i);
			item = configForm.get(i);
			// Read-only items were shown as text or as their one current option, and are never
			// sent; a DST item's fields are always editable.
			if (items[index].type.equals("") || (items[index].editable != 1 && !items[index].type.equals("DST")))
				continue;
			// per channel/period value
			if (items[index].values.length > 1) {
				if (periodIndex != -1)
					valueIndex = channelIndex * 3 + periodIndex;
				else if (channelIndex != -1)
					valueIndex = channelIndex;
				else valueIndex = 0;
				// Keys use underscores for spaces plus an index suffix for array values. Example:
				// "Normal PPS" for channel 2 at Night gives "Normal_PPS[7]=".
				cfgItem = items[index].name.replace(' ', '_');
				cfgItem += "[" + valueIndex + "]";
			}
			// item/module
			else {
				valueIndex = 0;
				cfgItem = items[index].name.replace(' ', '_');
			}
			// get the original value
			item_v = items[index].values[valueIndex];
			// get the new value according the type of control
			if (items[index].type.equals("VIRTKB")) {
				value = ((TextField) item).getString();
				// accept empty value
				if (!value.equals(item_v)) {
					// don't have an empty char between two char
					int pos = value.indexOf(" ");
					if (pos != -1) {
						midlet.showAlert("The value input can't have an empty space");
						return;
					}
					// don't support empty value
					if (value.equals("")) {
						midlet.showAlert("Currently we don't support clear, please do it on local");
						return;
					}
					if (items[index].type.equals("VIRTKB")) {
						char[] temp = value.toCharArray();
			            // Accepts 0-9, A-Z, a-z and _ - # @ . !; the range test drops ':' to '?'
			            // and '[' to '`'. temp only supplies the length.
			            for (int j = 0; j < temp.length; j++) {
			                c = value.charAt(j);
			                if (c == '_' || c == '-' || c == '#' || c == '@' || c == '.' || c == '!'){ 
			                	continue;
			                }
			                else if ((c >= '0' && c <= 'z') && !(c > 'Z' && c < 'a') && !(c > '9' && c < '@'))
			                	continue;
			                else {
			                	midlet.showAlert("We only accept character between 0 to 9, a to z, A to Z and special characters like '_', '-', '#', '@', '.', '!'");
			                	return;
			                }
			            }
					}
					query += cfgItem + "=" + value + "&";
					applyChanges = true;
				}
			}
			else if (items[index].type.equals("INT")) {
				value = ((TextField) item).getString();
				if (!value.equals(item_v)) {
					// don't have an empty char between two char
					int pos = value.indexOf(" ");
					if (pos != -1) {
						midlet.showAlert("The value input can't have an empty space");
						return;
					}
					// don't support empty value
					if (value.equals("")) {
						midlet.showAlert("Currently we don't support clearing, please do it on local");
						return;
					}
					new_v = Integer.parseInt(value);
					if (new_v > items[index].max || new_v < items[index].min) {
						midlet.showAlert("the input for " + items[index].name + " = " + new_v + " is out of range");
						return;
					}
					query += cfgItem + "=" + new_v + "&";
					applyChanges = true;
				}
			}
			else if (items[index].type.equals("STR") || items[index].type.equals("ONOFF")
					|| items[index].type.equals("YESNO")) {
				new_v = ((ChoiceGroup) item).getSelectedIndex();
				value = ((ChoiceGroup) item).getString(new_v);
				// Compared by position against the stored index.
				if (new_v != Integer.parseInt(item_v)) {
					query += cfgItem + "=" + new_v  + "&";
					applyChanges = true;
				}
			}
			else if (items[index].type.equals("DST")) {
				// get packed time
				long packed = Long.parseLong(item_v);
				PackedTimeCode tc = new PackedTimeCode(packed);
				long oldPacked = tc.getPacked();
				// month
				item = configForm.get(++i);
				value = ((TextField) item).getString();
				if (value.equals("")) {
					midlet.showAlert("no empty field for DST setting : the month");
					return;
				}
				new_v = Integer.parseInt(value);
				// Same ranges as the field labels: month 1-12, week 1-5, day of week 0-6.
				if (new_v < 1 || new_v > 12) {
					midlet.showAlert("wrong setting for DST setup : the month");
					return;
				}
				tc.setMonth(new_v);
				// week
				item = configForm.get(++i);
				value = ((TextField) item).getString();
				if (value.equals("")) {
					midlet.showAlert("no empty field for DST setting : the week");
					return;
				}
				new_v = Integer.parseInt(value);
				if (new_v < 1 || new_v > 5) {
					midlet.showAlert("wrong setting for DST setup : the week");
					return;
				}
				tc.setWeek(new_v);
				// day of week
				item = configForm.get(++i);
				value = ((TextField) item).getString();
				if (value.equals("")) {
					midlet.showAlert("no empty field for DST setting : the day of week");
					return;
				}
				new_v = Integer.parseInt(value);
				if (new_v < 0 || new_v > 6) {
					midlet.showAlert("wrong setting for DST setup : the day of week");
					return;
				}
				tc.setDayOfWeek(new_v);
				// time
				item = configForm.get(++i);
				date = ((DateField) item).getDate();
				// An unset time counts as 0 seconds.
				if (date != null)
					seconds = date.getTime() / 1000;
				else seconds = 0L;
				tc.setSeconds(seconds);
				tc.pack();
				if (tc.getPacked() != oldPacked) {
					query += cfgItem + "=" + tc.getPacked() + "&";
					applyChanges = true;
				}
			}
			else if (items[index].type.equals("HOUR_MIN") || items[index].type.equals("WEEKTIME")
					|| items[index].type.equals("TIMEONLY")) {
				date = ((DateField) item).getDate();
				if (date != null)
					seconds = date.getTime() / 1000;
				else seconds = 0L;
				if (items[index].name.equals("Day Time Start")) {
					dayStart = seconds;
				}
				else if (items[index].name.equals("Day Time End"))
					dayEnd = seconds;
				else if (items[index].name.equals("Night Time Start")) {
					nightStart = seconds;
				}
				else if (items[index].name.equals("Night Time End"))
					nightEnd = seconds;
				else if (items[index].name.equals("Weekend Start"))
					weekendStart = seconds;
				else if (items[index].name.equals("Weekend End"))
					weekendEnd = seconds;
				if (seconds != Long.parseLong(item_v)) {
					query += cfgItem + "=" + seconds + "&";
					applyChanges = true;
					nightDaySetStatusChg = true;
				}
			}
			else if (items[index].type.equals("DATEONLY")) {
				date = ((DateField) item).getDate();
				if (date != null)
					seconds = date.getTime() / 1000;
				else seconds = 0L;
				if (seconds != Long.parseLong(item_v)) {
					query += cfgItem + "=" + seconds + "&";
					applyChanges = true;
				}
			}
		}
		
		// after all the item scanning routines
		if (applyChanges) {
			// Checked only when a time changed. Times not on this form stay 0, so any missing
			// start or end is compared as 0.
			if (nightDaySetStatusChg) {
				// don't allow to overlapping between day time and night time
				// dayEnd >= dayStart
				if (dayEnd >= dayStart) {
					// Day does not cross midnight: a night start or end strictly inside the day,
					// or a night equal to the day, is rejected. Example: day 21600-64800
					// (06:00-18:00) and night start 61200 (17:00) fails.
					if ((nightStart > dayStart && nightStart < dayEnd) || (nightEnd > dayStart && nightEnd < dayEnd)) {
						midlet.showAlert("no overlapping between day time setup and night time setup");
						return;
					}
					if (nightStart == dayStart && nightEnd == dayEnd) {
						midlet.showAlert("no overlapping between day time setup and night time setup");
						return;
					}
				}
				else { // dayEnd < dayStart
					// night time must not wrap around
					if (nightEnd < nightStart) {
						// Day crosses midnight: night must not wrap and must lie within dayEnd to
						// dayStart.
						midlet.showAlert("no overlapping between day time setup and night time setup");
						return;
					}
					// night time must lie between dayEnd and dayStart
					if ((nightStart < dayEnd || nightStart > dayStart || nightEnd < dayEnd || nightEnd > dayStart)
							&& (nightStart != dayEnd || nightEnd != dayStart)) {
						midlet.showAlert("no overlapping between day time setup and night time setup");
						return;
					}
				}
			}
			// Shows the connecting screen while the query is sent.
			Display.getDisplay(midlet).setCurrent(this);
			// choice the near forms
			Displayable form = null;
			if (parentList != null) {
				form = parentList;
			}
			else form = parentForm;
			// On success the session is closed and the parent shown; on failure an alert over the
			// parent appears only when opened from a Form.
			if (DvrClient.applyConfig(query)) {
				DvrClient.forceKick();
				Display.getDisplay(midlet).setCurrent(form);
			}
			else {	// failed to send the changes to DVR
				if (parentForm != null)
					midlet.showAlertOn("setup DVR config failed, please reconnect to DVR and try it again",
              					"Error", form);
				else midlet.showError();
			}
		}
		else {
			midlet.showAlert("nothing changed, no updatation we need");
		}
	}
	
	// listen the command action
	public final void commandAction(Command c, Displayable s) {
		int index = -1;
		// OK command
		if (c == List.SELECT_COMMAND || c == nextCommand || c == okCommand) {
			// in which mode (just viewer or form mode)
			if (!formShown) {
				if (pickingChannel) {
					index = channelList.getSelectedIndex();
					onItemSelected(index);
				}
				else if (pickingAlert) {
					index = alertList.getSelectedIndex();
					onItemSelected(index);
				}
				else if (pickingPeriod) {
					index = periodList.getSelectedIndex();
					onItemSelected(index);
				}
				else {
					index = menuList.getSelectedIndex();
					onItemSelected(index);
				}
			}
			else {
				if (okEnabled) {
					// Sending goes over the network, so it runs on its own thread and the command
					// listener returns at once.
					new Thread(new Thread() {
						public final void run() {
							sendChanges();
						}
					}).start();
				}
			}
		}
		// back command
		else {
			// depth 0 is the root menu; back from there closes the DVR session and returns to the
			// parent screen, or exits when there is none.
			if (depth > 0) {	// still in the backword zone
				goBackOne();
				// recover from form shown mode
				formShown = false;
			}
			else {	// here is the bounder of upper level
				// say goodbye
				DvrClient.forceKickAsync();
				// return to the upper level list
				if (parentForm != null || parentList != null) {
					// roll back to upper level
					if (parentList != null)
						Display.getDisplay(midlet).setCurrent(parentList);
					else Display.getDisplay(midlet).setCurrent(parentForm);
				}
				else // just close our application
					midlet.exitApp();
			}
		}
	}
	
	/** Form that remembers the menu table index of each slotted item. */
	static class SlotForm extends Form {
		/**
		 * One menu table index per form position, positions 0 to 31 only; addSlot writes at the
		 * current count.
		 */
		private int[] slotValues = new int[32];
		private int slotCount = 0;
		
		{
			for (int i = 0; i < 32; i++)
				slotValues[i] = 0;
		}
		
		SlotForm() {
			super("Menu Config");
		}
		
		/**
		 * Menu table index of the item at form position i; 0 for fields added by plain append.
		 */
		public final int getSlot(int i) {
			return slotValues[i];
		}
		
		/**
		 * Records the menu table index for the position this item is about to take; append then
		 * advances the count. A plain append leaves that position's index at 0, so the DST
		 * sub-fields are reached in sendChanges by stepping past them, not through getSlot.
		 */
		public final int addSlot(Item item, int i) {
			slotValues[slotCount] = i;
			return append(item);
		}

		public final int append(Item item) {
			slotCount++;
			return super.append(item);
		}
		
		public final void deleteAll() {
			for (int i = 0; i < slotCount; i++)
				slotValues[i] = 0;
			slotCount = 0;
			super.deleteAll();
		}
	}
}

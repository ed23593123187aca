/*
 * Shows DVR video on a MIDP canvas, either as a live or playback stream or as a snapshot read back
 * from a record store. The user can switch channels, zoom, pan, steer a dome camera and save the
 * visible region as a new snapshot. startFrameDecode and startPlayback each start a thread that
 * waits for the previous StreamDownloader to go idle, calls reinit, then builds a new downloader
 * or loads the stored snapshot. A new frame in image and pixels goes through updateFrame, which
 * scales it to the current zoom size and repaints. Soft-key commands are swapped as whole groups
 * by setMenu according to menuState, and commandAction and keyPressed dispatch on that state,
 * while errors live in the shared ErrorState and checkStatus decides whether they stop streaming.
 */
package main;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import dataframe.Frame;
import decoder.DecodeThread;
import http.DvrClient;
import http.StreamDownloader;
import parser.LogDateParser;
import save.BitmapReader;
import save.Preferences;
import save.SnapshotEncoder;
import sys.Dimension;
import sys.ErrorState;
import sys.ImageSizeSelector;
import sys.LogoResources;
import sys.RuntimeFlags;

/**
 * The constructor registers the canvas as its own CommandListener, so every soft-key command added
 * to it is routed to commandAction.
 */
public final class LiveVideoCanvas extends Canvas implements CommandListener {
	private DVRMobileViewMIDlet midlet;
	private List mainList;
	private List currentList;

	/**
	 * Which command group is on the canvas: -1 none (after resetUi), 0 main menu, 1 channel list,
	 * 2 zoom, 3 dome controls, 4 the paused-view group with zoom, rotate and mirror. The remove
	 * helpers reset it to 0.
	 */
	private int menuState = -1;
	/**
	 * Set when a stored snapshot is shown. While true, setMenu turns a request for state 0 into
	 * state 4, pan works outside the zoom menu, and pauseDecoder resumes the decoder instead of
	 * stopping it.
	 */
	public boolean paused = false;

	private Command channelCommand;
	private Command zoomCommand;
	private Command ptzCommand;
	private Command snapshotCommand;
	private Command exitCommand;
	private Command exitCommand2;
	private Command rotateCommand;
	private Command mirrorCommand;
	private Command mainMenuCommand;
	private Command mainMenuCommand2;

	/**
	 * Index i is the command for channel i + 1; only the first channelCount are ever added.
	 */
	private Command[] channelCommands = new Command[16];

	private Command zoomAutoCommand;
	private Command zoomInCommand;
	private Command zoomOutCommand;

	private Command autoFocusCommand;
	private Command irisOpenCommand;
	private Command irisCloseCommand;
	private Command focusNearCommand;
	private Command focusFarCommand;
	private Command zoomNearCommand;
	private Command zoomFarCommand;

	/**
	 * panX and panY are the top-left of the drawn region inside scaledImage. offsetX and offsetY
	 * shift that region right or down inside the viewport when the frame is smaller than the
	 * viewport or is dragged past its edge. Pointer values of -1 mean no drag, and alignMode is a
	 * preset 0..8 or -1 after free panning.
	 */
	private int panX = 0;
	private int panY = 0;
	private int offsetX = 0;
	private int offsetY = 0;
	private int pointerX = -1;
	private int pointerY = -1;
	private int alignMode = 0;

	/**
	 * screenBuffer is the canvas size read once in the constructor. viewport is the on-screen
	 * video area chosen from the first frame. frameBuffer is the current zoom size shared by
	 * scaledPixels and scaledImage.
	 */
	public ImageSizeSelector videoSource = new ImageSizeSelector();
	public Dimension screenBuffer = null;
	public Dimension viewport = null;
	public Dimension frameBuffer = null;

	/**
	 * A new download task is only built once this one reports inactive; the decoder lives as long
	 * as the canvas and is reset by reinit.
	 */
	private StreamDownloader httpTask;
	private DecodeThread decoderTask = new DecodeThread(this);

	/**
	 * Number of channels (0..16, or -1 after reinit); channel is the channel number being shown.
	 */
	private int channelCount = -1;
	public String message = null;
	String statusText = "";
	private int channel = 0;
	/**
	 * Both playbackTime and playbackFlag being zero means a live stream. A non-zero playbackFlag
	 * hides the Channel command and puts the playbackMode letter before the overlay clock.
	 */
	private long playbackTime = 0;
	private int playbackFlag = 0;
	private char playbackMode = 'M';

	private boolean snapshotting = false;

	private String fileName = "";

	/**
	 * -1 hides the record marker; 0 prefixes the clock with [S], any other value with [W].
	 */
	private byte recordFlag = -1;

	/**
	 * hasFrame turns true on the first updateFrame, which sizes the viewport; until then paint
	 * draws only the status screen. pixels holds image as ARGB rows of image's width.
	 */
	public boolean hasFrame = false;
	public int[] pixels = null;
	public Image image = null;

	/**
	 * scaledImage is rebuilt from scaledPixels on every updateFrame, and drawBackground puts the
	 * logo in it before the first frame. viewPixels is viewport-sized and receives the visible
	 * region when a snapshot is saved.
	 */
	public Image scaledImage = null;
	public int[] scaledPixels = null;
	public int[] viewPixels = null;

	private Date date = new Date();

	/**
	 * Values 1 to 4 pick the status caption and bar length. updateFrame sets 5 on the first frame,
	 * and only at 5 do Zoom, PTZ, Snapshot and most keys act.
	 */
	private byte progress = 0;

	/**
	 * Steps of the statistics key sequence matched so far, 0..5.
	 */
	private byte keySequence;

	private boolean showStats = false;

	/**
	 * Builds every command once, because the add and remove helpers must pass the very objects
	 * that were added. Each group is bracketed by a priority-1 and a priority-7 copy of Exit or
	 * Main menu, and commandAction treats each pair alike.
	 */
	private LiveVideoCanvas(DVRMobileViewMIDlet midlet) {
		keySequence = 0;

		new Preferences();

		this.midlet = midlet;
		this.screenBuffer = new Dimension(getWidth(), getHeight());

		exitCommand = new Command("Exit", Command.BACK, 1);
		channelCommand = new Command("Channel", Command.BACK, 2);
		zoomCommand = new Command("Zoom", Command.BACK, 3);
		ptzCommand = new Command("PTZ", Command.BACK, 5);
		snapshotCommand = new Command("Snapshot", Command.BACK, 6);
		exitCommand2 = new Command("Exit", Command.BACK, 7);
		rotateCommand = new Command("Rotate 180", Command.BACK, 2);
		mirrorCommand = new Command("Mirror", Command.BACK, 2);
		mainMenuCommand = new Command("Main menu", Command.BACK, 1);
		mainMenuCommand2 = new Command("Main menu", Command.BACK, 7);

		for (int i = 0; i < 16; i++)
			channelCommands[i] = new Command("channel" + (i + 1), Command.BACK,
					2);

		zoomAutoCommand = new Command("Zoom Auto", Command.BACK, 2);
		zoomInCommand = new Command("Zoom In", Command.BACK, 2);
		zoomOutCommand = new Command("Zoom Out", Command.BACK, 2);

		autoFocusCommand = new Command("AutoFocus", Command.BACK, 2);
		irisOpenCommand = new Command("IrisOpen", Command.BACK, 2);
		irisCloseCommand = new Command("IrisClose", Command.BACK, 2);
		focusNearCommand = new Command("FocusNear", Command.BACK, 2);
		focusFarCommand = new Command("FocusFar", Command.BACK, 2);
		zoomNearCommand = new Command("ZoomNear", Command.BACK, 2);
		zoomFarCommand = new Command("ZoomFar", Command.BACK, 2);

		setCommandListener(this);
	}

	/**
	 * Ends in reinit, so the canvas starts with no commands and menuState -1. The first menu
	 * appears when setChannelCount or setMenu is called.
	 */
	public LiveVideoCanvas(DVRMobileViewMIDlet midlet, List mainList) {
		this(midlet);

		this.mainList = mainList;
		this.currentList = this.mainList;
		reinit();
	}

	/**
	 * Also zeroes the shared LogoResources frame counter that drawStats shows.
	 */
	private void resetState() {
		progress = 0;
		snapshotting = false;
		hasFrame = false;
		message = null;
		statusText = "";
		recordFlag = -1;
		LogoResources.frameCount = 0;
	}

	/**
	 * Returns the view to the image origin with center alignment and ends any drag.
	 */
	private void resetCounters() {
		panX = 0;
		panY = 0;
		offsetX = 0;
		offsetY = 0;
		pointerX = -1;
		pointerY = -1;
		alignMode = 0;
	}

	/**
	 * resetUi still sees the old channelCount here, which it needs to remove the channel commands.
	 * channel, playbackTime and playbackFlag are not touched, and the loader threads rely on that.
	 */
	private void reinit() {
		ErrorState.clearError();
		resetUi();
		decoderTask.reset();

		resetCounters();
		resetState();
		System.gc();
	}

	public final void startFrameDecode(final int channel,
			final long playbackTime, final int playbackFlag) {
		// These must be set before the thread starts, because reinit leaves them untouched and the
		// new StreamDownloader is built from them.
		this.channel = channel;
		this.playbackTime = playbackTime;
		this.playbackFlag = playbackFlag;

		// The anonymous Thread subclass serves only as the Runnable of the thread that is started.
		new Thread(new Thread() {
			LiveVideoCanvas canvas;
			DecodeThread decoder;
			boolean done;

			private final LiveVideoCanvas owner;

			{
				this.owner = LiveVideoCanvas.this;
				this.canvas = LiveVideoCanvas.this;
				this.decoder = LiveVideoCanvas.this.decoderTask;

				// done set here selects the streaming branch: a new StreamDownloader for
				// channel, playbackTime and playbackFlag.
				this.done = true;
			}

			public final void run() {
				boolean active = true;

				// Wait until the previous download task has finished
				while (active) {
					// A null task means no stream has been started yet.
					if (this.owner.httpTask == null) {
						active = false;
						continue;
					}
					active = this.owner.httpTask.isActive();
					if (!active)
						break;
					try {
						// Polls with yield until the old task reports inactive. selectChannel
						// calls pauseDecoder first, which stops an active task.
						Thread.yield();
					} catch (Exception e) {
					}
				}

				// The reset comes after the old task is idle and before the new StreamDownloader
				// is built, so the new stream starts from cleared state and menus.
				this.owner.reinit();

				if (this.done) {
					this.owner.refresh();
					this.owner.httpTask = new StreamDownloader(this.owner.channel,
							this.owner.playbackTime, this.owner.playbackFlag,
							this.decoder, this.canvas);
				} else {
					// paused is set before setMenu(4), so later requests for the main menu keep
					// the paused-view group.
					this.owner.statusText = "Decoding Image";
					this.owner.refresh();
					this.owner.paused = true;
					this.owner.setMenu(4);
					this.owner.loadSnapshot(this.owner.fileName);
					this.owner.refresh();
				}
			}
		}).start();
	}

	/**
	 * Shows a stored snapshot rather than a stream. The channel and both playback fields are
	 * zeroed, so isLive holds, and date is set for the overlay clock. list becomes the screen that
	 * exitView returns to once.
	 */
	public final void startPlayback(String fileName, long time, List list) {
		this.fileName = fileName;
		this.date.setTime(time);
		this.channel = 0;
		this.playbackTime = 0L;
		this.playbackFlag = 0;
		this.currentList = list;

		new Thread(new Thread() {
			LiveVideoCanvas canvas;
			DecodeThread decoder;
			boolean done = false;

			private final LiveVideoCanvas owner;

			{
				this.owner = LiveVideoCanvas.this;

				// With done false, run takes the snapshot branch and opens the record store named
				// fileName.
				this.done = false;
			}

			public final void run() {
				boolean active = true;

				// Wait until the previous download task has finished
				while (active) {
					if (this.owner.httpTask == null) {
						active = false;
						continue;
					}
					active = this.owner.httpTask.isActive();
					if (!active)
						break;
					try {
						Thread.yield();
					} catch (Exception e) {
					}
				}

				this.owner.reinit();

				if (this.done) {
					this.owner.refresh();
					this.owner.httpTask = new StreamDownloader(this.owner.channel,
							this.owner.playbackTime, this.owner.playbackFlag,
							this.decoder, this.canvas);
				} else {
					// The caption is painted before loadSnapshot runs. The second refresh shows
					// the loaded frame, or this caption again if the record could not be read.
					this.owner.statusText = "Decoding Image";
					this.owner.refresh();
					this.owner.paused = true;
					this.owner.setMenu(4);
					this.owner.loadSnapshot(this.owner.fileName);
					this.owner.refresh();
				}
			}
		}).start();
	}

	public final void setMode(char mode) {
		this.playbackMode = mode;
	}

	/**
	 * Repaints at once so each connection stage shows; values 1..4 choose the caption.
	 */
	public final void setProgress(byte progress) {
		this.progress = progress;
		refresh();
	}

	private boolean isLive() {
		if ((this.playbackFlag == 0) && (this.playbackTime == 0L)) {
			return true;
		}
		return false;
	}

	/**
	 * Does not repaint; the new clock shows on the next refresh.
	 */
	public final void setTimeAndFlag(long time, byte flag) {
		this.date.setTime(time);
		this.recordFlag = flag;
	}

	/**
	 * A count equal to the current one is ignored, so passing -1 right after reinit builds no
	 * menu. Out-of-range values become 16, so 20 and -5 both give 16. Any change rebuilds the main
	 * menu.
	 */
	public final void setChannelCount(int channelCount) {
		if (channelCount == this.channelCount) {
			return;
		}
		if ((channelCount < 0) || (channelCount > 16)) {
			this.channelCount = 16;
		} else {
			this.channelCount = channelCount;
		}
		setMenu(0);
	}

	/**
	 * removeChannelCommands must run before channelCount becomes -1, because it removes as many
	 * channel commands as channelCount says. menuState is set last because the remove helpers set
	 * it to 0.
	 */
	private void resetUi() {
		removeMenuCommands();
		removeChannelCommands();
		removeZoomCommands();
		removeFocusCommands();
		removePtzCommands();
		this.channelCount = -1;
		this.menuState = -1;
		this.paused = false;
	}

	/**
	 * While an error is set, only Exit, Channel (outside playback) and Exit remain. PTZ appears
	 * only on a live stream whose channel has a non-zero dome protocol in the login data.
	 */
	private void addMenuCommands() {
		addCommand(this.exitCommand);

		if (this.playbackFlag == 0) {
			addCommand(this.channelCommand);
		}
		if (!ErrorState.hasError()) {
			addCommand(this.zoomCommand);
			if ((isLive())
					&& (DvrClient.getLoginParser().getDomeProtocol(this.channel) != 0)) {
				addCommand(this.ptzCommand);
			}
			addCommand(this.snapshotCommand);
		}
		addCommand(this.exitCommand2);
	}

	/**
	 * Removes the whole group whatever was added; MIDP ignores removal of a command that is not on
	 * the canvas.
	 */
	private void removeMenuCommands() {
		removeCommand(this.exitCommand2);
		removeCommand(this.snapshotCommand);
		removeCommand(this.ptzCommand);
		removeCommand(this.zoomCommand);
		removeCommand(this.channelCommand);
		removeCommand(this.exitCommand);
	}

	/**
	 * Commands 1..channelCount are added, skipping the channel already shown unless an error is
	 * set. mainMenuCommand2 is added only if at least one channel command was.
	 */
	private void addChannelCommands() {
		addCommand(this.mainMenuCommand);

		int count = 0;

		// Example: channelCount 4 and channel 2 add channel1, channel3 and channel4. channelCount
		// 1 with channel 1 adds none, so mainMenuCommand2 is left out.
		for (int i = 1; i <= this.channelCount; i++) {
			if ((ErrorState.hasError()) || (this.channel != i)) {
				addCommand(this.channelCommands[(i - 1)]);
				count++;
			}
		}
		if (count != 0) {
			addCommand(this.mainMenuCommand2);
		}
	}

	private void removeChannelCommands() {
		removeCommand(this.mainMenuCommand2);
		// Must run while channelCount still equals the count used when the commands were added.
		for (int i = this.channelCount - 1; i >= 0; i--) {
			removeCommand(this.channelCommands[i]);
		}
		removeCommand(this.mainMenuCommand);
		this.menuState = 0;
	}

	private void addZoomCommands() {
		addCommand(this.mainMenuCommand);
		addCommand(this.zoomAutoCommand);
		addCommand(this.zoomInCommand);
		addCommand(this.zoomOutCommand);
		addCommand(this.mainMenuCommand2);
	}

	private void removeZoomCommands() {
		removeCommand(this.mainMenuCommand2);
		removeCommand(this.zoomOutCommand);
		removeCommand(this.zoomInCommand);
		removeCommand(this.zoomAutoCommand);
		removeCommand(this.mainMenuCommand);
		this.menuState = 0;
	}

	private void addFocusCommands() {
		addCommand(this.mainMenuCommand);
		addCommand(this.autoFocusCommand);
		addCommand(this.irisOpenCommand);
		addCommand(this.irisCloseCommand);
		addCommand(this.focusNearCommand);
		addCommand(this.focusFarCommand);
		addCommand(this.zoomNearCommand);
		addCommand(this.zoomFarCommand);
		addCommand(this.mainMenuCommand2);
	}

	private void removeFocusCommands() {
		removeCommand(this.mainMenuCommand2);
		removeCommand(this.zoomFarCommand);
		removeCommand(this.zoomNearCommand);
		removeCommand(this.focusFarCommand);
		removeCommand(this.focusNearCommand);
		removeCommand(this.irisCloseCommand);
		removeCommand(this.irisOpenCommand);
		removeCommand(this.autoFocusCommand);
		removeCommand(this.mainMenuCommand);
		this.menuState = 0;
	}

	/**
	 * This is the state-4 group: Exit, the three zoom commands, Rotate 180 and Mirror.
	 */
	private void addPtzCommands() {
		addCommand(this.exitCommand);
		addCommand(this.zoomAutoCommand);
		addCommand(this.zoomInCommand);
		addCommand(this.zoomOutCommand);
		addCommand(this.rotateCommand);
		addCommand(this.mirrorCommand);
		addCommand(this.exitCommand2);
	}

	private void removePtzCommands() {
		removeCommand(this.exitCommand2);
		removeCommand(this.mirrorCommand);
		removeCommand(this.rotateCommand);
		removeCommand(this.zoomOutCommand);
		removeCommand(this.zoomInCommand);
		removeCommand(this.zoomAutoCommand);
		removeCommand(this.exitCommand);
	}

	/**
	 * With an error set, only states 0 and 1 pass and the same-state check is skipped. setMenu(0)
	 * after an error therefore rebuilds the main menu without Zoom, PTZ and Snapshot. While
	 * paused, setMenu(0) becomes setMenu(4).
	 */
	private void setMenu(int initState) {
		if ((this.paused) && (initState == 0)) {
			initState = 4;
		}
		if (ErrorState.hasError()) {
			if ((initState != 1) && (initState != 0)) {
				return;
			}
		} else {
			if (initState == this.menuState) {
				return;
			}
			// The channel list is not offered during playback. PTZ needs a live stream for which
			// the login parser reports PTZ on channel.
			if ((initState == 1) && (this.playbackFlag != 0)) {
				return;
			}
			if ((initState == 3) && (!isLive())) {
				return;
			}
			if ((initState == 3)
					&& (DvrClient.getLoginParser().getDomeProtocol(this.channel) == 0)) {
				return;
			}
		}
		// The current group is removed before menuState changes. -1 falls to default, where
		// removing absent main-menu commands has no effect.
		switch (this.menuState) {
		case 1:
			removeChannelCommands();

			break;
		case 2:
			removeZoomCommands();

			break;
		case 3:
			removeFocusCommands();

			break;
		case 4:
			removePtzCommands();

			break;
		case 0:
		default:
			removeMenuCommands();
		}
		this.menuState = initState;
		switch (this.menuState) {
		case 1:
			addChannelCommands();

			break;
		case 2:
			addZoomCommands();

			break;
		case 3:
			addFocusCommands();

			break;
		case 4:
			addPtzCommands();

			break;
		case 0:
		default:
			addMenuCommands();
		}
	}

	/**
	 * A file I/O error keeps the stream running and only repaints, so drawSnapshotText shows it.
	 * Any other error stops streaming: no-video and out-of-channel errors are drawn by paint, the
	 * rest go to midlet.showError().
	 */
	public final void checkStatus() {
		if (!ErrorState.isFileIoError()) {
			// Stops decoding and downloading before the menu is rebuilt under the error, which
			// drops the commands that need a frame.
			pauseDecoder();
			setMenu(0);
			if ((ErrorState.isNoVideoError())
					|| (ErrorState.isOutOfChannelError())) {
				refresh();
				return;
			}
			midlet.showError();
			return;
		}
		refresh();
	}

	/**
	 * A paused view only comes from loadSnapshot, which pauses the decoder for a video-frame
	 * record, so resume undoes that. An active download is stopped in both cases.
	 */
	public final void pauseDecoder() {
		if (!this.paused) {
			this.decoderTask.tryStop();
		} else {
			this.decoderTask.resume();
		}
		if ((this.httpTask != null) && (this.httpTask.isActive())) {
			this.httpTask.stop();
		}
	}

	/**
	 * Stops streaming and resets everything before switching screens. A list passed to
	 * startPlayback is shown once, then currentList reverts to mainList; with no list the MIDlet
	 * exits.
	 */
	private void exitView() {
		pauseDecoder();
		reinit();
		if (this.currentList != null) {
			Display.getDisplay(this.midlet).setCurrent(this.currentList);
			if (this.currentList != this.mainList) {
				this.currentList = this.mainList;
			}
		} else {
			midlet.exitApp();
		}
	}

	/**
	 * serviceRepaints blocks until paint has run, so callers on other threads go on only after the
	 * screen is updated.
	 */
	public final void refresh() {
		repaint();
		serviceRepaints();
		System.gc();
	}

	/**
	 * Nearest-neighbour resize from pixels (image's size) into scaledPixels (frameBuffer's size).
	 * For 352x288 to 176x144, target row 10, column 5 reads source row 20, column 10, index
	 * 352*20+10 = 7050. Equal sizes share the pixels array instead of copying.
	 */
	private void scaleImage() {
		int sourceW = this.image.getWidth();
		int sourceH = this.image.getHeight();
		int targetW = this.frameBuffer.getWidth();
		int targetH = this.frameBuffer.getHeight();

		if ((sourceW == targetW) && (sourceH == targetH)) {
			this.scaledPixels = this.pixels;
			return;
		}

		int xRatioJump = 0;
		int yRatioJump = 0;

		try {
			for (int row =0; row < targetH; row++) {
				yRatioJump = row * sourceH / targetH;

				for (int col =0; col < targetW; col++) {
					xRatioJump = col * sourceW / targetW;

					// Any index outside either array is skipped rather than written.
					if ((sourceW * yRatioJump + xRatioJump < this.pixels.length)
							&& (targetW * row + col < this.scaledPixels.length)) {
						this.scaledPixels[(targetW * row + col)] = this.pixels[(sourceW
								* yRatioJump + xRatioJump)];
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * image and pixels must already hold the new frame. The first call sizes the viewport for this
	 * screen, allocates viewPixels and the scaled buffer, and sets progress to 5. Every call
	 * rescales, rebuilds scaledImage without alpha and repaints synchronously.
	 */
	public final void updateFrame() {
		if (!hasFrame) {
			viewport = videoSource.findBestSizeForImage(image, screenBuffer);
			viewPixels = new int[viewport.getWidth() * viewport.getHeight()];
			this.allocPixels();
			this.hasFrame = true;
			this.progress = 5;
		}
		this.scaleImage();
		this.scaledImage = Image.createRGBImage(this.scaledPixels,
				frameBuffer.getWidth(), frameBuffer.getHeight(), false);
		this.refresh();
	}

	/**
	 * Before a frame exists, fills with the configured background and puts the canvas-sized logo
	 * into scaledImage for drawStatusText. The color left set is the contrast color for the text.
	 */
	private void drawBackground(Graphics g) {
		if ((!this.hasFrame) || (this.scaledImage == null)) {
			if (LogoResources.backgroundColor.equals("White")) {
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0, 0, 0);
			} else {
				g.setColor(0, 0, 0);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(255, 255, 255);
			}
			this.scaledImage = LogoResources.getScaledLogoFor(getWidth(),
					getHeight());
		} else {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(255, 255, 255);
		}
	}

	/**
	 * Centers a block made of the logo, a half-font-height gap, one text line and a 2-pixel bar.
	 * Without a logo the block is sized as if the logo were 100 by 50 and nothing is drawn there.
	 */
	private void drawStatusText(Graphics g) {
		int boxHeight = LogoResources.fontHeight / 2;

		int logoX = 0;
		int logoY = 0;
		int textX = 0;
		int textY = 0;

		if (this.scaledImage != null) {
			logoX = (screenBuffer.getWidth() - this.scaledImage.getWidth()) / 2;
			logoY = (screenBuffer.getHeight() - (this.scaledImage.getHeight()
					+ boxHeight + LogoResources.fontHeight + 2)) / 2;

			g.drawImage(this.scaledImage, logoX, logoY, 0);
			textY = logoY + this.scaledImage.getHeight() + boxHeight;
		} else {
			logoX = (screenBuffer.getWidth() - 100) / 2;
			logoY = (screenBuffer.getHeight() - (50 + boxHeight + LogoResources.fontHeight + 2)) / 2;
			textY = logoY + 50 + boxHeight;
		}

		// Other values keep the current statusText, such as "Decoding Image" from the loader
		// thread.
		switch (this.progress) {
		case 1:
			this.statusText = "Connect and Login";

			break;
		case 2:
			this.statusText = "Create Video Stream";

			break;
		case 3:
			this.statusText = "Receive Video Stream";

			break;
		case 4:
			this.statusText = "Play Video Stream";
		}

		int textW = LogoResources.defaultFont.stringWidth(this.statusText);
		textX = (screenBuffer.getWidth() - textW) / 2;

		g.drawString(this.statusText, textX, textY, 0);

		textY += LogoResources.fontHeight;
		// The bar is full at progress 4: a 120-pixel logo at progress 3 gives 120/4*3 = 90.
		// Without a logo the bar grows 25 pixels per step.
		if (this.scaledImage != null) {
			g.fillRect(logoX, textY,
					(this.scaledImage.getWidth() / 4 * this.progress), 2);
		} else
			g.fillRect(logoX, textY, (25 * this.progress), 2);
	}

	/**
	 * Draws scaledImage from (panX, panY) at the viewport's top-left plus the offsets. The width
	 * and height are cut so drawing stops at the viewport's far edge or the image's edge.
	 */
	private void drawImage(Graphics g) {
		int clipX = 0;
		int clipY = 0;
		int clipW = 0;
		int clipH = 0;

		int screenX = offsetX
				+ (screenBuffer.getWidth() - viewport.getWidth()) / 2;
		int screenY = offsetY
				+ (screenBuffer.getHeight() - viewport.getHeight()) / 2;

		int imageW = scaledImage.getWidth();
		int imageH = scaledImage.getHeight();

		// Example: viewport 176, image 352, no offset gives 176 at panX 0 and 352 - 200 = 152 at
		// panX 200.
		if (imageW >= viewport.getWidth()) {
			if (panX + viewport.getWidth() >= imageW) {
				clipW = imageW - this.panX - this.offsetX;
			} else {
				clipW = viewport.getWidth() - this.offsetX;
			}
		} else if (this.offsetX + imageW >= viewport.getWidth()) {
			clipW = viewport.getWidth() - this.offsetX;
		} else {
			clipW = imageW - this.panX;
		}

		if (imageH >= viewport.getHeight()) {
			if (panY + viewport.getHeight() >= imageH) {
				clipH = imageH - this.panY - this.offsetY;
			} else {
				clipH = viewport.getHeight() - this.offsetY;
			}
		} else if (this.offsetY + imageH >= viewport.getHeight()) {
			clipH = viewport.getHeight() - this.offsetY;
		} else {
			clipH = imageH - this.panY;
		}

		// A negative size or a pan past the image becomes an empty region at the image edge, since
		// drawRegion throws for negative sizes or regions outside the source.
		if (this.panX >= imageW) {
			clipW = 0;
			clipX = imageW;
		} else if (clipW < 0) {
			clipW = 0;
			clipX = imageW;
		} else {
			clipX = this.panX;
		}

		if (this.panY >= imageH) {
			clipH = 0;
			clipY = imageH;
		} else {
			if (clipH < 0) {
				clipH = 0;
				clipY = imageH;
			} else {
				clipY = this.panY;
			}
		}

		g.drawRegion(scaledImage, clipX, clipY, clipW, clipH, 0, screenX,
				screenY, 0);
	}

	private void drawSnapshotText(Graphics g) {
		// With any error set, its text replaces "snapshot!", centered at half the screen height.
		if ((this.snapshotting) || (ErrorState.isFileIoError())) {
			String snapshotText = "snapshot!";
			if (ErrorState.hasError()) {
				snapshotText = ErrorState.getErrorText();
			}
			int textWidth = LogoResources.defaultFont
					.stringWidth(snapshotText);
			g.drawString(snapshotText, (screenBuffer.getWidth() - textWidth) / 2,
					screenBuffer.getHeight() / 2, 0);
		}
	}

	/**
	 * Starts at the viewport's top. Each timing line and the frame count appear only when
	 * non-zero, and timings are divided by 1000 for display.
	 */
	private void drawStats(Graphics g) {
		int topY = (screenBuffer.getHeight() - viewport.getHeight()) / 2;

		String imgStr = "Img:" + LogoResources.imageWidth + "x"
				+ LogoResources.imageHeight + "->" + frameBuffer.getWidth()
				+ "x" + frameBuffer.getHeight();
		g.drawString(imgStr, 0, topY, 0);
		topY += LogoResources.fontHeight;

		if (LogoResources.downloadTime != 0L) {
			g.drawString("Download spf:" + (LogoResources.downloadTime / 1000.0F), 0, topY, 0);
			topY += LogoResources.fontHeight;
		}
		if (LogoResources.decodeTime != 0L) {
			g.drawString("Decoding spf:" + (LogoResources.decodeTime / 1000.0F), 0, topY, 0);
			topY += LogoResources.fontHeight;
		}
		if (LogoResources.resizeTime != 0L) {
			g.drawString("Resizing spf:" + (LogoResources.resizeTime / 1000.0F), 0, topY, 0);
			topY += LogoResources.fontHeight;
		}
		if (LogoResources.frameCount != 0) {
			g.drawString("Frame count:" + LogoResources.frameCount, 0, topY, 0);
		}
	}

	/**
	 * rowX is the left edge of a row at least as wide as the viewport, centered on the screen. The
	 * message sits at its left end and the position label at its right end.
	 */
	private void drawOverlay(Graphics g) {
		int rowY = 0;
		int timeX = 0;
		int timeY = 0;
		int statusWidth = 0;
		int statusX = 0;
		int statusY = 0;

		String posStr = null;
		int rowX = 0;

		// Leaves room for the longest position label plus the message, but is never narrower than
		// the viewport. With viewport 176, label 80 and message 100 it is 180, so rowX = 30 on a
		// 240-pixel screen.
		int menuWidth = LogoResources.defaultFont.stringWidth("  [Right-Bottom]");
		if (message != null) {
			menuWidth += LogoResources.defaultFont.stringWidth(message);
		}
		if (menuWidth <= viewport.getWidth()) {
			menuWidth = viewport.getWidth();
		}

		rowX = (screenBuffer.getWidth() - menuWidth) / 2;

		rowY = (screenBuffer.getHeight() - viewport.getHeight()) / 2;
		// With scaling enabled the row sits one font height above the viewport. The clock goes at
		// the viewport's bottom edge, moved up inside it when scaling is off.
		if (RuntimeFlags.scalingEnabled) {
			rowY -= LogoResources.fontHeight;
		}
		if (message != null) {
			g.drawString(message, rowX, rowY, 0);
		}

		posStr = this.getPositionLabel();
		if (posStr != null) {
			statusWidth = LogoResources.defaultFont.stringWidth(posStr);
			g.drawString(posStr, rowX + menuWidth - statusWidth,
					rowY, 0);
		}
		String timeStr = LogDateParser.toDateTime(date.toString());
		// Prefixes stack as mode, playback, record. playbackFlag 1, mode 'M' and recordFlag 0 give
		// "[M][PB][S]" before the time.
		if (this.recordFlag != -1) {
			if (this.recordFlag == 0) {
				timeStr = "[S]" + timeStr;
			} else {
				timeStr = "[W]" + timeStr;
			}
		}
		if (this.playbackFlag != 0) {
			timeStr = "[" + playbackMode + "][PB]" + timeStr;
		} else if (this.playbackTime != 0L) {
			timeStr = "[PB]" + timeStr;
		}
		timeX = LogoResources.defaultFont.stringWidth(timeStr);
		// A clock that fits ends at rowX plus the viewport width; a wider one is centered on the
		// screen.
		if (timeX <= viewport.getWidth()) {
			timeX = rowX + viewport.getWidth() - timeX;
		} else {
			timeX = (screenBuffer.getWidth() - timeX) / 2;
		}
		timeY = (screenBuffer.getHeight() - viewport.getHeight()) / 2
				+ viewport.getHeight();
		if (!RuntimeFlags.scalingEnabled) {
			timeY -= LogoResources.fontHeight;
		}
		g.drawString(timeStr, timeX, timeY, 0);
	}

	public final void paint(Graphics g) {
		// File I/O errors keep the normal view so drawSnapshotText can show them. Any other error
		// replaces the screen with its text at the top-left.
		if ((!ErrorState.hasError()) || (ErrorState.isFileIoError())) {
			this.drawBackground(g);
			if (!this.hasFrame) {
				drawStatusText(g);
				return;
			}
			this.drawImage(g);
			this.drawSnapshotText(g);
			if (this.showStats) {
				this.drawStats(g);
			}
			this.drawOverlay(g);
			return;
		}

		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0, 0, 0);
		g.drawString(ErrorState.getErrorText(),
				5, 2, 0);
	}

	/**
	 * Only channels 1..16 pass. Picking the channel already shown does nothing unless an error is
	 * set, which lets the same channel be retried. The stream restarts with the current
	 * playbackTime and playbackFlag 0.
	 */
	private void selectChannel(int selected) {
		if (selected > 16) {
			return;
		}
		if (selected <= 0) {
			return;
		}
		if ((ErrorState.hasError()) || (this.channel != selected)) {
			this.pauseDecoder();
			this.setMenu(0);
			this.startFrameDecode(selected, this.playbackTime, 0);
			this.refresh();
		}
	}

	public final void commandAction(Command c, Displayable d) {
		// Main menu first switches to state 0 (4 when paused), and dispatch then runs on that new
		// state, where it matches nothing else.
		if ((c == this.mainMenuCommand) || (c == this.mainMenuCommand2)) {
			this.setMenu(0);
		}
		switch (this.menuState) {
		case 0:
			if ((c == this.exitCommand) || (c == this.exitCommand2)) {
				this.exitView();
				return;
			}

			if (c == this.channelCommand) {
				this.setMenu(1);
				return;
			}

			// Zoom, PTZ and Snapshot only act once the first frame is shown.
			if (this.progress != 5) {
				return;
			}

			if (c == this.zoomCommand) {
				this.setMenu(2);
				return;
			}

			if (c == this.ptzCommand) {
				this.setMenu(3);
				return;
			}

			if (c == this.snapshotCommand) {
				// takeSnapshot runs on its own thread, so this callback returns while it repaints
				// synchronously, writes the record store and may sleep a second.
				new Thread() {
					public final void run() {
						takeSnapshot();
					}
				}.start();
				return;
			}
			return;
		case 1:
			for (int i = 0; i < 16; i++) {
				if (c == this.channelCommands[i]) {
					this.selectChannel(i + 1);
					return;
				}
			}
			return;
		case 2:
			// States 2 and 4, and state 3 after a dome command, continue to the shared zoom,
			// rotate and mirror handling.
			break;
		case 4:
			if ((c == this.exitCommand) || (c == this.exitCommand2)) {
				this.exitView();
				return;
			}
			break;
		case 3:
			// Dome commands are dropped while the client reports busy; each maps to a fixed
			// operation code for the current channel.
			if (DvrClient.isBusy())
				return;
			if (c == this.autoFocusCommand) {
				DvrClient.setDome(this.channel, 0, 0);
			} else if (c == this.irisOpenCommand) {
				DvrClient.setDome(this.channel, 3, 0);
			} else if (c == this.irisCloseCommand) {
				DvrClient.setDome(this.channel, 4, 0);
			} else if (c == this.focusNearCommand) {
				DvrClient.setDome(this.channel, 2, 0);
			} else if (c == this.focusFarCommand) {
				DvrClient.setDome(this.channel, 1, 0);
			} else if (c == this.zoomNearCommand) {
				DvrClient.setDome(this.channel, 5, 0);
			} else {
				if (c != this.zoomFarCommand)
					return;

				DvrClient.setDome(this.channel, 6, 0);
			}
			break;
		default:
			// Any other state, such as -1, just builds the main menu.
			this.setMenu(0);
			return;
		}

		// Zoom commands arrive from both states 2 and 4; Rotate and Mirror only from state 4.
		if (c == this.zoomAutoCommand)
			this.zoomAuto();
		else if (c == this.zoomInCommand)
			this.zoomIn();
		else if (c == this.zoomOutCommand)
			this.zoomOut();
		else if (c == this.rotateCommand) {
			// Both transforms keep the image size, so the pixels array still fits. The pixels are
			// copied back because scaleImage reads pixels, not image.
			this.image = Image.createImage(this.image, 0, 0,
					this.image.getWidth(), this.image.getHeight(), Sprite.TRANS_ROT180);

			this.image.getRGB(this.pixels, 0, this.image.getWidth(), 0, 0,
					this.image.getWidth(), this.image.getHeight());
			this.updateFrame();
		} else if (c == this.mirrorCommand) {
			this.image = Image.createImage(this.image, 0, 0,
					this.image.getWidth(), this.image.getHeight(), Sprite.TRANS_MIRROR);

			this.image.getRGB(this.pixels, 0, this.image.getWidth(), 0, 0,
					this.image.getWidth(), this.image.getHeight());
			this.updateFrame();
		}
		this.refresh();
	}

	/**
	 * Preset used by the RIGHT key: 0 to 4, 4 to 5, 5 to 8, 8 to 7, 7 back to 0, the reverse of
	 * nextPosition. Edge presets 1, 2, 3 and 6 join the loop at a neighbour, and -1 goes to 0.
	 */
	private int prevPosition() {
		switch (this.alignMode) {
		case 0:
			return 4;
		case 1:
		case 7:
			return 0;
		case 2:
		case 5:
			return 8;
		case 3:
		case 4:
			return 5;
		case 6:
		case 8:
			return 7;
		}
		return 0;
	}

	/**
	 * Preset used by the LEFT key: 0 to 7, 7 to 8, 8 to 5, 5 to 4, 4 back to 0. Presets 1, 2, 3
	 * and 6 join this loop, and -1 goes to 0.
	 */
	private int nextPosition() {
		switch (this.alignMode) {
		case 3:
		case 5:
			return 4;
		case 2:
		case 8:
			return 5;
		case 6:
		case 7:
			return 8;
		case 0:
		case 1:
			return 7;
		case 4:
		}

		return 0;
	}

	/**
	 * Positions 0..8 and -1 set alignMode, and -1 (free pan) moves nothing. -2 after zoom in or
	 * auto and -3 after zoom out re-apply the stored preset to the new size, falling back to
	 * center at the minimum zoom. Below the minimum index, a preset is stored but the view is
	 * centered.
	 */
	private void applyAlign(int position) {
		if ((position != -2) && (position != -3)) {
			this.alignMode = position;
			if (position == -1) {
				return;
			}
			if (this.videoSource.getCurrentIndex() < this.videoSource
					.getMinIndex()) {
				this.alignMode = position;
				position = 0;
			}
		} else {
			// After free panning, a zoom that leaves the index above the minimum keeps the pan. On
			// zoom out, each non-zero pan drops by nextWidth() or nextHeight() minus the new frame
			// size, floored at zero: 352, 264 and panX 100 give 12.
			if (this.alignMode == -1) {
				if (this.videoSource.getCurrentIndex() > this.videoSource
						.getMinIndex()) {
					if (position == -3) {
						if (this.panX > 0) {
							this.panX -= videoSource.nextWidth()
									- frameBuffer.getWidth();
							if (this.panX < 0) {
								this.panX = 0;
							}
						}
						if (this.panY > 0) {
							this.panY -= videoSource.nextHeight()
									- frameBuffer.getHeight();
							if (this.panY < 0) {
								this.panY = 0;
							}
						}
					}
					return;
				}
				position = 0;
				this.alignMode = 0;
			} else if (this.videoSource.getCurrentIndex() <= this.videoSource
					.getMinIndex()) {
				position = 0;
				this.alignMode = 0;
			} else {
				position = this.alignMode;
			}
		}

		// A frame larger than the viewport is scrolled with pan; a smaller one is shifted inside
		// it with offset. Centering frame 352 in viewport 176 gives panX 88, and frame 120 gives
		// offsetX 28. Presets 1 and 2 set only x, and 3 and 6 only y.
		switch (position) {
		case 1:
			this.panX = 0;
			this.offsetX = 0;
			break;
		case 2:
			if (frameBuffer.getWidth() > viewport.getWidth()) {
				this.panX = (frameBuffer.getWidth() - viewport.getWidth());
				this.offsetX = 0;
			} else {
				this.panX = 0;
				this.offsetX = (viewport.getWidth() - frameBuffer.getWidth());
			}
			break;
		case 3:
			this.panY = 0;
			this.offsetY = 0;

			break;
		case 4:
			this.panX = 0;
			this.offsetX = 0;
			this.panY = 0;
			this.offsetY = 0;
			break;
		case 5:
			if (frameBuffer.getWidth() > viewport.getWidth()) {
				this.panX = (frameBuffer.getWidth() - viewport.getWidth());
				this.offsetX = 0;
			} else {
				this.panX = 0;
				this.offsetX = (viewport.getWidth() - frameBuffer.getWidth());
			}
			this.panY = 0;
			this.offsetY = 0;

			break;
		case 6:
			if (frameBuffer.getHeight() > viewport.getHeight()) {
				this.panY = (frameBuffer.getHeight() - viewport.getHeight());
				this.offsetY = 0;
			} else {
				this.panY = 0;
				this.offsetY = (viewport.getHeight() - frameBuffer.getHeight());
			}
			break;
		case 7:
			if (frameBuffer.getHeight() > viewport.getHeight()) {
				this.panY = (frameBuffer.getHeight() - viewport.getHeight());
				this.offsetY = 0;
			} else {
				this.panY = 0;
				this.offsetY = (viewport.getHeight() - frameBuffer.getHeight());
			}
			this.panX = 0;
			this.offsetX = 0;

			break;
		case 8:
			if (frameBuffer.getWidth() > viewport.getWidth()) {
				this.panX = (frameBuffer.getWidth() - viewport.getWidth());
				this.offsetX = 0;
			} else {
				this.panX = 0;
				this.offsetX = (viewport.getWidth() - frameBuffer.getWidth());
			}

			if (frameBuffer.getHeight() > viewport.getHeight()) {
				this.panY = (frameBuffer.getHeight() - viewport.getHeight());
				this.offsetY = 0;
			} else {
				this.panY = 0;
				this.offsetY = (viewport.getHeight() - frameBuffer.getHeight());
			}
			break;
		case 0:
		default:
			if (frameBuffer.getWidth() > viewport.getWidth()) {
				this.panX = ((frameBuffer.getWidth() - viewport.getWidth()) / 2);
				this.offsetX = 0;
			} else {
				this.panX = 0;
				this.offsetX = ((viewport.getWidth() - frameBuffer.getWidth()) / 2);
			}
			if (frameBuffer.getHeight() > viewport.getHeight()) {
				this.panY = ((frameBuffer.getHeight() - viewport.getHeight()) / 2);
				this.offsetY = 0;
			} else {
				this.panY = 0;
				this.offsetY = ((viewport.getHeight() - frameBuffer.getHeight()) / 2);
			}

			break;
		}
	}

	/**
	 * Returns null for -1 and any value outside 0..8, so no label is drawn during free panning.
	 */
	private String getPositionLabel() {
		String positionString = null;
		if (this.alignMode != -1) {
			switch (this.alignMode) {
			case 0:
				positionString = "[Center]";
				break;
			case 1:
				positionString = "[Left-End]";
				break;
			case 2:
				positionString = "[Right-End]";
				break;
			case 3:
				positionString = "[Top-End]";
				break;
			case 6:
				positionString = "[Bottom-End]";
				break;
			case 4:
				positionString = "[Left-Top]";
				break;
			case 5:
				positionString = "[Right-Top]";
				break;
			case 7:
				positionString = "[Left-Bottom]";
				break;
			case 8:
				positionString = "[Right-Bottom]";
				break;
			}
		}
		return positionString;
	}

	/**
	 * pointerDragged pans by the movement since the last event. pointerReleased ends the drag, so
	 * the next drag needs a new press.
	 */
	protected final void pointerPressed(int x, int y) {
		this.pointerX = x;
		this.pointerY = y;
	}

	protected final void pointerDragged(int x, int y) {
		if ((this.pointerX == -1) && (this.pointerY == -1))
			return;
		this.pan(x - this.pointerX, y - this.pointerY);

		this.pointerX = x;
		this.pointerY = y;
	}

	protected final void pointerReleased(int x, int y) {
		this.pointerX = -1;
		this.pointerY = -1;
	}

	/**
	 * Works only in the paused view or the zoom menu. A step right scrolls pan toward the left
	 * edge when pan covers the whole step, else shifts the image right by offset; a step left uses
	 * up offset first. Example: panX 3, dx 5 leaves panX 3 and adds 5 to offsetX. There is no
	 * clamping here; drawImage cuts the region, and each move switches to free panning.
	 */
	private void pan(int dx, int dy) {
		if ((!this.paused) && (this.menuState != 2))
			return;
		if (dx != 0) {
			if (dx > 0) {
				if (this.panX >= dx) {
					this.panX -= dx;
				} else {
					this.offsetX += dx;
				}
				this.applyAlign(-1);
			} else {
				int newDx = -1 * dx;
				if (this.offsetX >= newDx) {
					this.offsetX -= newDx;
				} else {
					this.panX += newDx;
				}
				this.applyAlign(-1);
			}
		}

		if (dy != 0) {
			if (dy > 0) {
				if (this.panY >= dy) {
					this.panY -= dy;
				} else {
					this.offsetY += dy;
				}
				this.applyAlign(-1);
			} else {
				int newDy = -1 * dy;
				if (this.offsetY >= newDy) {
					this.offsetY -= newDy;
				} else {
					this.panY += newDy;
				}
				this.applyAlign(-1);
			}
		}
		this.refresh();
	}

	/**
	 * These keys keep their raw codes in keyPressed. Keypad codes 35, 42 and 48..57 never equal a
	 * MIDP game-action value, so both can share one switch.
	 */
	private static boolean isDigitKey(int code) {
		if ((code != KEY_NUM0) && (code != KEY_NUM1) && (code != KEY_NUM2) && (code != KEY_NUM3)
				&& (code != KEY_NUM4) && (code != KEY_NUM5) && (code != KEY_NUM6)
				&& (code != KEY_NUM7) && (code != KEY_NUM8) && (code != KEY_NUM9)
				&& (code != KEY_STAR) && (code != KEY_POUND)) {
			return false;
		}
		return true;
	}

	private static boolean isArrowKey(int code) {
		if ((code != KEY_NUM2) && (code != KEY_NUM4) && (code != KEY_NUM6) && (code != KEY_NUM8)) {
			return false;
		}
		return true;
	}

	/**
	 * Only keypad 2, 4, 6 and 8 repeat, so holding them keeps panning or steering the dome.
	 */
	protected final void keyRepeated(int keyCode) {
		if (isArrowKey(keyCode))
			keyPressed(keyCode);
	}

	protected final void keyPressed(int keyCode) {
		int gameAction = keyCode;

		boolean isClear = false;
		boolean isExit = false;
		// Keypad digits, '*' and '#' keep their character codes. Other keys become MIDP game
		// actions. Keys with no action are checked for the CLEAR and END names.
		if (!isDigitKey(gameAction)) {
			gameAction = getGameAction(keyCode);
			if (gameAction == 0) {
				String keyLabel = getKeyName(keyCode);
				if (keyLabel.equals("CLEAR")) {
					isClear = true;
				}
				keyLabel = getKeyName(keyCode);
				if (keyLabel.equals("END")) {
					isExit = true;
				}
			}
		}
		// Left, right, left, right, up, down toggles the statistics overlay
		if ((this.keySequence == 0) && (gameAction == LEFT)) {
			this.keySequence++;
		} else if ((this.keySequence == 1) && (gameAction == RIGHT)) {
			this.keySequence++;
		} else if ((this.keySequence == 2) && (gameAction == LEFT)) {
			this.keySequence++;
		} else if ((this.keySequence == 3) && (gameAction == RIGHT)) {
			this.keySequence++;
		} else if ((this.keySequence == 4) && (gameAction == UP)) {
			this.keySequence++;
		} else if ((this.keySequence == 5) && (gameAction == DOWN)) {
			this.keySequence = 0;
			if (!this.showStats)
				this.showStats = true;
			else {
				this.showStats = false;
			}
		} else {
			this.keySequence = 0;
		}

		if (isExit) {
			exitView();
		} else {
			if (!isClear && gameAction != FIRE) {
				// Star works before the first frame, so a channel can be picked while connecting;
				// in the paused view it always rebuilds the state-4 group.
				if (gameAction == KEY_STAR) {
					if ((this.menuState != 1) && (!this.paused)) {
						this.setMenu(1);
					} else {
						this.setMenu(0);
					}
					this.refresh();

					return;
				}
				// Before the first frame only the channel menu keeps taking keys.
				if ((this.progress != 5) && (this.menuState != 1)) {
					return;
				}

				if (gameAction == KEY_NUM0) {
					// setMenu ignores the dome menu unless the stream is live and the channel
					// supports a dome.
					if ((this.menuState != 3) && (!this.paused)) {
						this.setMenu(3);
					} else {
						this.setMenu(0);
					}
					this.refresh();

					return;
				}
				if (gameAction == KEY_POUND) {
					if ((this.menuState != 2) && (!this.paused)) {
						this.setMenu(2);
					} else {
						this.setMenu(0);
					}
					this.refresh();

					return;
				}

				switch (this.menuState) {
				case 0:
				default:
					break;
				case 1:
					switch (gameAction) {
					case KEY_NUM0:
						this.selectChannel(10);

						break;
					case KEY_NUM1:
						this.selectChannel(1);

						break;
					case KEY_NUM2:
						this.selectChannel(2);

						break;
					case KEY_NUM3:
						this.selectChannel(3);

						break;
					case KEY_NUM4:
						this.selectChannel(4);

						break;
					case KEY_NUM5:
						this.selectChannel(5);

						break;
					case KEY_NUM6:
						this.selectChannel(6);

						break;
					case KEY_NUM7:
						this.selectChannel(7);

						break;
					case KEY_NUM8:
						this.selectChannel(8);

						break;
					case KEY_NUM9:
						this.selectChannel(9);
					}

					break;
				case 2:
				case 4:
					// UP and DOWN zoom, 1, 3, 7, 9 and 5 jump to corner or center presets, and
					// LEFT and RIGHT cycle presets. The 2, 4, 6 and 8 keys pan 5 pixels; 2 calls
					// pan(0, -5), which lowers offsetY or raises panY.
					switch (gameAction) {
					case UP:
						this.zoomIn();

						break;
					case DOWN:
						this.zoomOut();

						break;
					case KEY_NUM1:
						this.applyAlign(4);

						break;
					case KEY_NUM3:
						this.applyAlign(5);

						break;
					case LEFT:
						this.applyAlign(this.nextPosition());

						break;
					case RIGHT:
						this.applyAlign(this.prevPosition());

						break;
					case KEY_NUM7:
						this.applyAlign(7);

						break;
					case KEY_NUM9:
						this.applyAlign(8);

						break;
					case KEY_NUM5:
						this.applyAlign(0);

						break;
					case KEY_NUM2:
						pan(0, -5);

						break;
					case KEY_NUM6:
						pan(5, 0);

						break;
					case KEY_NUM8:
						pan(0, 5);

						break;
					case KEY_NUM4:
						pan(-5, 0);
					}

					break;
				case 3:
					// Direction keys send dome moves with fixed codes and step 5, skipped while
					// the client is busy.
					if (DvrClient.isBusy())
						break;
					switch (gameAction) {
					case DOWN:
					case KEY_NUM8:
						DvrClient.setDome(this.channel, 8, 5);

						break;
					case RIGHT:
					case KEY_NUM6:
						DvrClient.setDome(this.channel, 10, 5);

						break;
					case LEFT:
					case KEY_NUM4:
						DvrClient.setDome(this.channel, 9, 5);

						break;
					case UP:
					case KEY_NUM2:
						DvrClient.setDome(this.channel, 7, 5);
					}
				}

			} else {
				// CLEAR, or FIRE outside the main menu, returns to the main menu; FIRE in the main
				// menu saves a snapshot on its own thread.
				if ((gameAction != FIRE) || (this.menuState != 0)) {
					setMenu(0);
					refresh();
					return;
				}
				new Thread() {
					public final void run() {
						takeSnapshot();
					}
				}.start();
				return;
			}
			refresh();
		}
	}

	/**
	 * The old buffer is dropped and collected before the new one is allocated, so two full-size
	 * buffers need not exist at once.
	 */
	private void allocPixels() {
		this.frameBuffer = videoSource.getCurrentSize();
		this.scaledPixels = null;

		System.gc();

		this.scaledPixels = new int[frameBuffer.getWidth()
				* frameBuffer.getHeight()];
	}

	/**
	 * updateFrame rebuilds scaledImage before applyAlign reads the new frameBuffer. applyAlign
	 * does not repaint, so callers refresh afterwards.
	 */
	private void zoomAuto() {
		videoSource.reset();
		allocPixels();
		this.updateFrame();

		this.applyAlign(-2);
	}

	private void zoomIn() {
		// Nothing changes when moveForward reports no larger size; zoomOut does the same with
		// moveBackward.
		if (videoSource.moveForward()) {
			this.allocPixels();
			this.updateFrame();

			this.applyAlign(-2);
		}
	}

	private void zoomOut() {
		if (videoSource.moveBackward()) {
			this.allocPixels();
			this.updateFrame();

			this.applyAlign(-3);
		}
	}

	/**
	 * With fileAccess set, nothing is saved; a missing snapshotDirectory reports error 55.
	 */
	public final void takeSnapshot() {
		// Sets the flag and repaints so "snapshot!" shows while saving.
		this.snapshotting = true;
		this.refresh();
		if (RuntimeFlags.fileAccess) {
			if (LogoResources.snapshotDirectory == null)
				ErrorState.reportError(55);
		}
		else {
			saveSnapshotRecord();
		}
	
		this.snapshotting = false;
		this.refresh();
		// A file I/O error stays on screen for one second, then is cleared and the view repainted.
		if (ErrorState.isFileIoError()) {
			try {
				Thread.sleep(1000L);
			} catch (Exception e) {
			}
			ErrorState.clearError();
			this.refresh();
		}
	}

	/**
	 * Encodes the visible region as the single record of a new store named "snapshot" plus the
	 * first unused number, 0 to 255.
	 */
	private void saveSnapshotRecord() {
		int index = 0;
		int limit = 0;
		int idx = 0;

		// Only the visible region is saved: at most viewport-sized, starting at the current pan
		// position in the scaled image and ending at its edge.
		int width = Math.min(this.viewport.getWidth(), this.scaledImage.getWidth() - this.panX);
		int height = Math.min(this.viewport.getHeight(), this.scaledImage.getHeight() - this.panY);
		// Example: viewport 176x144, scaled 352x288 and panX 250 give width min(176, 102) = 102.
		// The scan length equals the width, so rows are packed into viewPixels, which is
		// viewport-sized and always large enough.
		this.scaledImage.getRGB(this.viewPixels, 0, width, this.panX,
				this.panY, width, height);

		byte[] imageData = SnapshotEncoder.encode(this.viewPixels,
				width, height, 1);

		String[] recordStoreNames = null;
		// A failed write is reported as a file I/O error, which takeSnapshot shows for a second.
		try {
			
			recordStoreNames = RecordStore.listRecordStores();
			// Find the first unused "snapshotN" store name
			for (index = 0;index < 256;index++) {
				boolean found = false;

				for (int i = 0; i < recordStoreNames.length; i++) {
					if (recordStoreNames[i].equals("snapshot" + index)) {
						found = true;
						break;
					}
				}
				if (!found) {
					break;
				}
			}
			// If all 256 names are taken, index is 256 and "snapshot256" is created only to be
			// closed and deleted. The same happens when free space is smaller than the data. Both
			// report error 53, and checkStatus then decides from it whether streaming stops.
			RecordStore mediaStore = RecordStore.openRecordStore("snapshot"
					+ index, true);

			if ((index == 256)
					|| (mediaStore.getSizeAvailable() < imageData.length)) {
				mediaStore.closeRecordStore();
				RecordStore.deleteRecordStore("snapshot" + index);
				ErrorState.reportError(53);

				this.checkStatus();
			} else {
				mediaStore.enumerateRecords(null, null, false);
				mediaStore.addRecord(imageData, 0, imageData.length);
				mediaStore.closeRecordStore();
			}
		} catch (Exception ex) {
			ErrorState.reportError(56);
		}
	}

	/**
	 * Reads the first record of the named store and picks a decoder by its first two bytes. Image
	 * records fill image and pixels and go through updateFrame. Other headers change nothing, and
	 * any exception, such as a missing store or a record shorter than two bytes, is swallowed.
	 */
	private void loadSnapshot(String snapshotName) {
		byte[] recordData = null;
		try {
			RecordStore mediaStore = RecordStore.openRecordStore(
					snapshotName, false);
			int currentRecord = mediaStore.enumerateRecords(null, null, false)
					.nextRecordId();
			recordData = mediaStore.getRecord(currentRecord);
			mediaStore.closeRecordStore();

			int header1 = recordData[0] & 0xFF;
			int header2 = recordData[1] & 0xFF;

			// JPEG (FF D8) or PNG (89 50) header
			if (((header1 == 255) && (header2 == 216))
					|| ((header1 == 137) && (header2 == 80))) {
				this.image = Image
						.createImage(recordData, 0, recordData.length);
				this.pixels = new int[this.image.getWidth()
						* this.image.getHeight()];
				// The source size is published for drawStats.
				LogoResources.imageWidth = this.image.getWidth();
				LogoResources.imageHeight = this.image.getHeight();
				this.image.getRGB(this.pixels, 0, this.image.getWidth(), 0, 0,
						this.image.getWidth(), this.image.getHeight());
				this.updateFrame();
			} else {
				// Video frame record, handed to the decoder
				if ((header1 == 64) && (header2 == 50)) {
					this.decoderTask.pause();
					this.decoderTask.submit(new Frame(recordData));
				} else {
					// Bitmap ("BM") header
					if ((header1 == 66) && (header2 == 77)) {
						BitmapReader bitmapReader = new BitmapReader(recordData);
						this.pixels = bitmapReader.getPixels();
						LogoResources.imageWidth = bitmapReader.getWidth();
						LogoResources.imageHeight = bitmapReader.getHeight();
						this.image = Image.createRGBImage(this.pixels,
								bitmapReader.getWidth(),
								bitmapReader.getHeight(), false);
						this.updateFrame();
					}
				}
			}
		} catch (Exception ex) {
		}
	}
}

package com.nokia.mid.appl.sa.upload.fgclient;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import com.nokia.mid.appl.sa.upload.Control;

import unnamed.ContactProfile;
import unnamed.ConfigurationManager;
import unnamed.CustomList;
import unnamed.DataFile;
import unnamed.DisplayController;
import unnamed.EntryForm;
import unnamed.EventCallback;
import unnamed.FileItem;
import unnamed.FrameAnimator;
import unnamed.HighlightTool;
import unnamed.ImageStateHandler;
import unnamed.InfoForm;
import unnamed.Log;
import unnamed.LaunchParams;
import unnamed.MenuScreen;
import unnamed.PhotoListForm;
import unnamed.PostForm;
import unnamed.ResizeOptionsForm;
import unnamed.ResultItem;
import unnamed.SelectionForm;
import unnamed.ServerConfig;
import unnamed.SettingsStore;
import unnamed.SortModeList;
import unnamed.SplashCanvas;
import unnamed.Strings;
import unnamed.TagList;
import unnamed.TagSelector;
import unnamed.UiStatusClient;
import unnamed.UploadEntry;
import unnamed.UploadForm;
import unnamed.UploadHandler;
import unnamed.UploadListScreen;
import unnamed.UploadScreen;
import unnamed.ViewHandler;

/**
 *	Functional control to supervise detailed operations and transitions in upload client.
 */

public final class UploadControl implements ItemCommandListener2, EventCallback, Control {

	/** Current launch mode (0, 1 or 2); 1 means that files were passed for upload. */
	private int launchMode;

	/** Lock obejt used for synchronization in startup sequence. */
	private final Object lock;

	/** Launch parameter store (guarded by "lock" as all code reading invoking getters can be executed in different thread as writer "notifyParameters"). */
	private LaunchParams launchParams;

	/** Upload entry created from the launch parameters. */
	private UploadEntry pendingEntry;

	/** Multiplexer for background mode operation. */
	private DisplayController bgHandler;

	/** Handler for views. */
	private ViewHandler viewHandler;

	/** Parent object. */
	private UploadApp app;

	/** Handler for user prompt. */
	private FileBrowserControl promptHandler;

	/** Configuration manager. */
	private ConfigurationManager configManager;

	/** Model object for server selection. */
	private AccountStore selectionModel;

	/** Handler for uploads. */
	private UploadHandler uploadQueue;

	/** Task run in its own thread, null when not running. */
	private FlickrAuthTask authTask;

	/** Whether BG mode enabled by configuration. */
	private boolean bgModeEnabled;

	/** Connection to the content server. */
	private static ServerConnection contentServer;

	/** Listener for locale changes, used in background mode. */
	private LocaleController localeController;

	/** View describing UI state. */
	private UploadForm statusView;

	/** Whether authentication failed on last action. */
	private boolean reauthPending;

	/** Upload server, null when disabled by configuration. */
	private UploadServerHandler uploadServer;

	/** Active standby handler, created when UseActiveStandby is set. */
	private ActiveStandbyHandler activeStandby;

	/** Connection used to read the phone profile. */
	private UiStatusClient profileConn;

	/**
	 *	Creates new instance.
	 *	@param caller calling application.
	 */
	UploadControl(UploadApp caller) {
		if(caller == null) {
			throw new NullPointerException();
		}
		app = caller;
		launchMode = 2;
		lock = new Object();
		launchParams = null;
		reauthPending = false;
	}

	/**
	 *	Receives launch parameters.
	 *	@param params the launch parameters.
	 *	@return whether the parameters were accepted.
	 */
	protected final boolean notifyParameters(final LaunchParams params) {
		// Parameters are accepted only before a foreground view exists. Once a view is shown they
		// are rejected, and the method returns false.
		if((viewHandler != null) && (viewHandler.currentView() != null)) {
			Log.error("[Control.notifyParameters] ignoring notify parameters - already in foreground");
			return false;
		}
		// Only modes 0, 1 and 2 are accepted. Any other mode is logged and the method returns
		// false.
		switch(params.getLaunchMode()) {
			case 0:
			case 1:
			case 2: {
				// The parameters and the mode are written together under the lock, and notifyAll
				// wakes initForeground if it is waiting for them.
				synchronized(lock) {
					launchParams = params;
					launchMode = params.getLaunchMode();
					lock.notifyAll();
				}
				if ((bgHandler!=null) && (!bgHandler.isDisplayActive())) {
					//request to start.
					bringToForeground();
				}
				return true;
			}
			default : {
				Log.error("[Control.notifyParameters] invalid launch mode", params.getLaunchMode());
			}
		}
		return false;
	} // End of notifyParameters()

	/**
	 *   Initializes the control in foreground or background mode.
	 *   @param startTime The time when splash screen was created.
	 */
	final void initialize(final long startTime) {
		Log.info("[Control.initialize] begin");
		final Display display = Display.getDisplay(app);
		try{
			// common init
			PushRegistry.registerConnection(app.getAppProperty("Push-registry-url"), app.getAppProperty("Push-registry-midlet"), app.getAppProperty("Push-registry-filter"));
			Log.info("[Control.initialize] registered service with Push Registry ");
		} catch (Exception e){
			Log.info("[Control.initialize] Push registry registration error " + e);
		}
		// startView may already have created the handler.
		if(bgHandler==null) {
			createBgHandler(display);
		}
		// Initialize settings.
		SettingsStore.loadSettings(app);
		
		// The foreground starts when background mode is off, there is no handler (emulator) or the
		// display is already active. Otherwise startup stays in the background.
		if(!bgModeEnabled || bgHandler == null || bgHandler.isDisplayActive()) {			
			initForeground(display, startTime);
		} else { // start in background
			initBackground();			
		}		
	}

	private final void initBackground(){
		// initialize background mode		
		Log.info("[Control.initBackground] called");
		openServer();
		// uploadQueue is set by openServer just before. With nothing pending and ExitWhenFinished
		// set, the background start ends at once.
		if(isPropertyEnabled("ExitWhenFinished") && !uploadQueue.hasPending()) {
			exitMidlet();
			return;
		}
	}
		
	/**
	 * Only "true", in any case, enables a property. A missing or other value disables it.
	 */
	private boolean isPropertyEnabled(String property) {
		final String prop = app.getAppProperty(property);
		if(prop != null && prop.equalsIgnoreCase("true")) {
			return true;
		}
		return false;
	}

	private final void createBgHandler(final Display display) {
		//if not in emulator environment, create BG handler and check is BG mode configured to be enabled
			if(isPropertyEnabled("Emulator")) {
				bgHandler = null;
				bgModeEnabled = false;
			}
			else {
				bgHandler = new DisplayController(display, this);
				if (isPropertyEnabled("BgModeEnabled")) {
					bgModeEnabled = true;					
				}
				else {					
					bgModeEnabled = false;					
				}
				
			}		
	}
	
	private final void openServer(){		
		// init servers.
		if(contentServer != null) {
						try {
							contentServer.notifyUIClosed();
							contentServer.disconnect();
							contentServer = null;
							Thread.sleep(1000);
						}
						catch(final Exception exception) {
							// Ignore exception.
						}
					}
					try {
						// Create the ServerConnection Instance
						contentServer = ServerConnection.checkConnected();
						
					}
					catch(final Exception exception) {
						// server not available, handled below
					}
		
					// Without a server, an error form and alert are shown for three seconds before
					// exiting. Any error here is swallowed.
					if(contentServer == null) {
									try {
										Log.info("[Control.initForeground] error opening server ");
										final String title = TextResources.getString(100);
										final Form errorForm = new Form(title);
										viewHandler.display(errorForm, true);
										
										final String message = TextResources.getString(51);
										viewHandler.showTimedAlert(null, message, AlertType.ERROR);
										try {
											Thread.sleep(3000);
										}
										catch(final Exception exception) { //Interrupted exception
											// We can ignore this exception.
										}
										exitMidlet();
									}
									catch(final Exception exception) {
										// do nothing
									}
								
					}
	
					if(configManager == null){
						configManager = ConfigurationManager.loadActiveConfiguration();						
					}
					if(selectionModel == null) {
						selectionModel = AccountStore.getInstance();						
					}
					// The listener is this control, so upload events reach handle.
					if(uploadQueue == null) {
						uploadQueue = UploadHandler.getInstance(contentServer);
						uploadQueue.setListener(this);
					}
					if(bgModeEnabled && localeController == null) {
						localeController = new LocaleController();		
					}
					if(bgModeEnabled && activeStandby==null && isPropertyEnabled("UseActiveStandby")){
						activeStandby = new ActiveStandbyHandler(this);
					}
					HighlightTool.loadRowHeights();// load before use
					ImageScaler.openServer();
					TagList.loadTags();
		
					if(uploadServer == null) {
						// The mere presence of ContentUploadDisabled disables the server, whatever
						// its value.
						if(app.getAppProperty("ContentUploadDisabled") == null) {
							try {
								uploadServer = new UploadServerHandler(this);
								uploadServer.start();
								Log.info("[Control.initialize] UploadServer opened");
							}
							catch(IOException ioEx) {
								Log.error("[Control.initCommon] failed to open UploadServer", ioEx);
								// A failed upload server aborts startup.
								throw new IllegalStateException("Failed to start");
							}
						}
						else {
							Log.info("[Control.initialize] UploadServer disabled");
							uploadServer = null;
						}
					}
	}
	
	private final void initForeground(final Display display, final long startTime){
		
		Log.info("[Control.initForeground] called, splashShown", startTime);
		if(viewHandler == null) {
			ViewHandler.init(display, this);
			viewHandler = ViewHandler.getInstance();
		}
		else {
			viewHandler.setDisplay(display);
		}
		// show splash if it was not shown by app
		long splashStartTime = startTime;
		// A value of -1 means the app showed no splash, so timing starts now behind a blank
		// canvas.
		if(startTime == -1) {
			splashStartTime = System.currentTimeMillis();
			startView(false); // show blank canvas
		}
		openServer();
		long displayTime = 0;
		// The splash stays up until at least 2000 ms after startTime, and the time spent in
		// openServer counts toward it. If more than 2000 ms have already passed, displayTime is
		// zero or less and there is no sleep.
		long displayUntil = splashStartTime + 2000;
		// The remaining splash time is computed before the parameter wait, so that wait adds to
		// the splash time. Example: the splash started 1200 ms ago, so displayTime is 800; after a
		// 500 ms wait the splash ends about 2500 ms after it started.
		displayTime = displayUntil - System.currentTimeMillis();
		synchronized(lock) {
			// The wait happens only while the upload server runs and no parameters have arrived.
			// notifyParameters ends it early through notifyAll; otherwise it times out after 500
			// ms.
			if((uploadServer != null) && (launchParams == null)) {
				// Wait at most half a second for the launch parameters.
				try {
					lock.wait(500);
				}
				catch(final InterruptedException ignore) {
					// Exiting due to interrupt but error handling is to try to continue.
				}
			}
		} // End of sync
		try {
			if((displayTime > 0) ) {
				Thread.sleep(displayTime);
			}
		}
		catch(final InterruptedException exception) {
			// Exiting due to interrupt but error handling is to try to continue.
		}
		synchronized(lock) {
			// If no parameters arrived, the launch is treated as mode 2 with no files.
			if(launchParams == null) {
				launchMode = 2;
				launchParams = new LaunchParams(launchMode, null);
			}
			//handle launch parameters in a fashion that handles upload even when not in BG mode .
			Log.info("[Control.handleLaunchParameters] called, launchMode", launchMode);
			synchronized(this.lock) {
				// In mode 1 an entry is built from the passed files. Files whose details cannot be
				// read are skipped, so the entry can end up with no files.
				if(launchMode == 1) {
					final String[] files = launchParams.getFiles();
					UploadEntry entry = new UploadEntry();
					for(int index = 0; index < files.length; index++) {
						final String path = files[index];
						final FileItem fileItem = new FileItem(path);
						if(fileItem.readDetails()) {
							entry.addFile(new ContactProfile(fileItem));
						}
						else {
							Log.error("[Control.createUploadEntry] failed to read details. Ignoring.");
						}
					}
					pendingEntry = entry;
				}
				// With no accounts, the entry list and network check are shown once the manual-add
				// flag has been set (command 13); otherwise the first-run info form is shown. One
				// account is selected directly; two or more show the account list.
				if(selectionModel.getAccountCount() == 0) {
					if(SettingsStore.isFlagSet()) {
						showEntryList();
					} else { // start with blank screen, first run
						viewHandler.display(new InfoForm((short) 2), true);	
					}
				}
				else if(selectionModel.getAccountCount() == 1) {
					final ServerConfig[] accounts = selectionModel.getAccounts();
					selectAccount(accounts[0]);
				}
				else {
					showUploadList(false);
				}
				// The parameters are consumed here, so they are handled only once.
				launchParams = null;
			}
		}
		// resume interrupted uploads
		if (uploadQueue != null)
			uploadQueue.resumeUploads();

	}
	/**
	 *	Determine if flight mode is enabled or not
	 */
	private final boolean isFlightModeEnabled() {

		// initialization
		boolean flightModeEnabled = true;
		double profileServerVersion;

		// check if flight mode is enabled
		try {

			profileConn = UiStatusClient.create();
			profileServerVersion = profileConn.getVersion();
			// Older than v.1.3 uses flight_mode property
			if (profileServerVersion < 1.3) {
				String profilePropertyValues[] = profileConn.getProperty("flight_mode");
				if((profilePropertyValues != null) && (profilePropertyValues.length != 0)) {
					if ("Enable".equalsIgnoreCase(profilePropertyValues[0]) || "Enabled".equalsIgnoreCase(profilePropertyValues[0])) {
						flightModeEnabled = true;
					}
					else {
						flightModeEnabled = false;
					}
				} 
				else {
					Log.info("[Control.isFlightModeEnabled] profileConn.getProperty(\"flight_mode\") returned bad value!");
				}
			}
			// Starting with v.1.3 uses cellular_radio_mode property
			else {
				String profilePropertyValues[] = profileConn.getProperty("cellular_radio_mode");
				if((profilePropertyValues != null) && (profilePropertyValues.length != 0)) {
					if ("Disable".equalsIgnoreCase(profilePropertyValues[0]) || "Disabled".equalsIgnoreCase(profilePropertyValues[0])) {
						flightModeEnabled = true;
					}
					else {
						flightModeEnabled = false;
					}
				} 
				else {
					Log.info("[Control.isFlightModeEnabled] profileConn.getProperty(\"cellular_radio_mode\") returned bad value!");
				}				
			}
		}
		catch (Exception e) {
			Log.info("[Control.isFlightModeEnabled] error in checking flight mode " + e);
		}
		finally {
			// close profile connection
			if (profileConn != null) profileConn.closeConnection();
			profileConn = null;
		}
		
		Log.info("[Control.isFlightModeEnabled] flight mode enabled: " + (new Boolean(flightModeEnabled)).toString());
		return flightModeEnabled;
	} //end of isFlightModeEnabled()
	
	/**
	 * Called when midlet gains display from system. 
	 * Brings the UI to foreground in a separate thread.
	 */
	public final void displayActive() {
		Log.info("[Control.displayActive]");
		// Only when the UI was released and background mode exists. The rebuild runs on its own
		// thread.
		if(viewHandler==null && bgHandler!=null) {
			Log.info("[Control.bringToForeground] begin");
			DisplayCheckThread thread = new DisplayCheckThread(this);
			thread.start();
		}
	}

		
	/**
	 * Brings the UI to foreground. 
	 */
	public final void bringToForeground() {
		Log.info("[Control.bringToForeground] begin");
		if(viewHandler == null && bgHandler != null) {
			startView(true);
		}
		else {
			Log.info("[Control.displayInactive] already in fg or bg mode not supported!?");
		}
	}
	/**
	 * Starts display.
	 */
	void startView(boolean setForeground) {
		// With a background handler, it shows the splash. Otherwise the handler is recreated and
		// the canvas is shown only if the display is active.
		if (setForeground && bgHandler!=null) {
			bgHandler.displaySplashScreen();	
		}
		else {
			SplashCanvas splashCanvas = new SplashCanvas();
			final Display display = Display.getDisplay(app);
			// create background mode handler
			createBgHandler(display);
			if (bgHandler == null || bgHandler.isDisplayActive()) {
				display.setCurrent(splashCanvas);
			}
		}
	}

	/**
	 *	Called when midlet loses display from system.
	 */
	public final void displayInactive() {
		Log.info("[Control.displayInactive]");
		// release blocking resources and objects that are not needed in background
		 releaseResources(false);
	}

	/**
	 *	Switches to upload list.
	 *	@param pushOnly whether the list is only pushed onto the view stack instead of shown.
	 */
	private void showUploadList(final boolean pushOnly) {

		final ServerConfig[] servers = selectionModel.getAccounts();  //Provide all configurations

		MenuScreen list = new MenuScreen();
		list.setItems(servers);
	
		// The list is only pushed, so the view shown on top of it returns to it.
		if(pushOnly == true) {
			viewHandler.pushView(list);
		}
		else {
			viewHandler.display(list, true);
		}
	}

	/**
	 *	Allows termination of blocking operations before shutting down MIDlet completely.
	 *	@param completeRelease Whether all resources (not only those which are blocking) should be released
	 */
	private synchronized void releaseResources(final boolean completeRelease) {
		// A partial release drops only foreground resources: the prompt, views and caches. The
		// content connection, upload server, queue, accounts, background handler, locale controller and
		// standby handler survive so uploads can go on and their events still arrive. A complete
		// release also stops those.
		Log.info("[Control.releaseResources] begin");
		if(completeRelease && contentServer != null) {
			contentServer.notifyUIClosed();
			contentServer.disconnect();
			contentServer = null;
		}
		if(promptHandler != null) {
			closePrompt();
		}
		if(viewHandler != null) {
			viewHandler.release();
			// bringToForeground and displayActive test viewHandler for null to decide whether the
			// UI must be rebuilt.
			viewHandler = null;
		}
		if(completeRelease == true) {
			if(uploadServer != null) {
				try {
					uploadServer.stop();
				}
				catch(IOException ioEx) {
					Log.error("[Control.releaseResources] closing UploadServer failed", ioEx);
				}
			}
			if(uploadQueue != null) {
				uploadQueue.reset();
				uploadQueue = null;
			}
			ImageScaler.closeServer();
			if(selectionModel != null) {
				selectionModel.release();
				selectionModel = null;
			}
			if(configManager != null) {
				configManager.reset();
				configManager = null;
			}
			if(bgHandler != null) {
				bgHandler.releaseDisplayListener();
				bgHandler = null;
			}
			if(localeController != null) {
				localeController.stop();
			}
			if(activeStandby != null){
				activeStandby.release();
			}
		}
		FrameAnimator.clearCache();
		final TagList tags = TagList.getInstance();
		if(tags != null) {
			tags.release();
		}
		TextResources.clearCache();
		HighlightTool.clearCache();
		ImageScaler.removeTemporaryFiles();
		statusView = null;
		Log.info("[Control.releaseResources] end");
	}

	/**
	 * 	Releases all resources and shuts down the application.
	 */
	final void exitMidlet() {
		Log.info("[Control.exitMidlet] called");
		releaseResources(true);
		try {
			Log.flush();
		}
		catch(Exception ignore) {
			// ignore
		}
		// notifyDestroyed comes last, after resources are released and the log is flushed.
		app.notifyDestroyed();
	}
	
	private final void exitOrToBackground() {
		// The app goes to the background only when it has a background handler, background mode is
		// on, and uploads are pending or ExitWhenFinished is not set. Otherwise it exits.
		if (bgHandler!=null && bgModeEnabled && (uploadQueue.hasPending() || !isPropertyEnabled("ExitWhenFinished"))) { //check property if still working or if "exit when finished" is not enabled.
			releaseResources(false);
			Runtime runtime = Runtime.getRuntime();
			Log.info("[Control.exitOrToBackground] BG MODE PREPARATIONS DONE: " + runtime.freeMemory() + "/" + runtime.totalMemory() + "/" + (runtime.totalMemory()-runtime.freeMemory()));
			// Foreground resources are released and garbage collected before entering the
			// background. The logs show free, total and used memory before and after.
			System.gc();
			Log.info("[Control.exitOrToBackground] AFTER GC: " + runtime.freeMemory() + "/" + runtime.totalMemory() + "/" + (runtime.totalMemory()-runtime.freeMemory()));
			bgHandler.enterBackgroundMode();
		}
		else {
			exitMidlet();
		}
		// Whichever path was taken, the mode falls back to 2, so a later return to the foreground
		// behaves like a plain launch.
		launchMode = 2;
	}
	
	/**
	 *	Handles UI commands.
	 *	@param id the command.
	 *	@param itemParent High-level item parent.
	 *	@param screenParent Top-level form parent.
	 */
	public synchronized void handleItemCommand(final short id, final Item itemParent,
											final Displayable screenParent) {
		Log.info("[Control.handleAction] id=" + id);
		switch (id) {
			case 1: {
				returnToPrevious();
				return;
			}
			case 2: {
				exitMidlet();
				return;
			}
			case 3: {
				exitOrToBackground();
				return;
			}
			case 4: {
				// Assumes the current view is a CustomList; one without sorting modes is refused.
				final CustomList currentView = (CustomList)viewHandler.currentView();
				final short[] sortingModes = currentView.getSortingModes();
				if(sortingModes == null) {
					Log.error("[Control.handleAction] view doesn't support sorting");
					return;
				}
				currentView.getTitle();
				final SortModeList sortModeList = new SortModeList(sortingModes);
				viewHandler.display(sortModeList, true);
				return;
			}
			case 5: {
				SortModeList modeListView = (SortModeList)viewHandler.currentView();
				final short selectedMode = modeListView.getSortMode();
				// goBack drops the mode list and returns the list to sort.
				final CustomList currentView = (CustomList)viewHandler.goBack();
				currentView.setSortingMode(selectedMode);
				return;
			}
			case 6: {
				final CustomList currentView = (CustomList)viewHandler.currentView();
				final String[] selectedItems = currentView.getSelectedNames();
				if(selectedItems != null) {
					final InfoForm infoView = new InfoForm(selectedItems);
					viewHandler.display(infoView, true);
				}
				return;
			}
			case 9: {
				final Displayable currentView = viewHandler.currentView();
				if(currentView instanceof CustomList) {
					((CustomList)currentView).checkAll();
				}
				else if(currentView instanceof TagSelector) {
					((TagSelector)currentView).selectAll();
				}
				return;
			}
			case 10: {
				final Displayable currentView = viewHandler.currentView();
				if(currentView instanceof CustomList) {
					((CustomList)currentView).uncheckAll();
				}
				else if(currentView instanceof TagSelector) {
					((TagSelector)currentView).selectNone();
				}
				return;
			}
			case 11: {
				promptHandler.openSelectedFile();
				return;
			}
			case 12: {
				promptHandler.reloadRoot();
				return;
			}
			case 13: {
				// Now switch to manual add
				SettingsStore.setFlag();
				showEntryList();
				return;
			}
			case 15: {
				final MenuScreen listView = (MenuScreen)viewHandler.currentView();
				final UploadScreen entryItem = (UploadScreen)(listView.getSelectedItem());
				selectAccount(entryItem.getEntry());
				return;
			}
			case 16: {
				startNetworkCheck();
				return;
			}
			case 17: {
					ServerConfig server = selectionModel.getSelected();
					final boolean removed = selectionModel.removeAccount(server);
					// A removed account also loses its queued uploads. Dismissing the alert runs
					// command 59, which drops the account's screen and shows the account list.
					if(removed == true) {
						// also remove uploads of the account from the queue
						uploadQueue.removeEntries(server);
						viewHandler.showAlertWithCommand(null, TextResources.getString(77), AlertType.CONFIRMATION, (short) 59);
					}
					else {
						viewHandler.showTimedAlert(null, TextResources.getString(38),
						AlertType.ERROR);
					}
					return;
				}
			case 19: {
				final InfoForm infoForm = new InfoForm((short) 3);
				viewHandler.display(infoForm, true);
				return;
			}
			case 21: {
				// The task reference is cleared only when cancel succeeds. Until then commands 38
				// and 54 will not start another task.
				if(authTask != null && authTask.cancel()) {
					authTask = null;
				}
				return;
			}
			case 22: {
				openEntryItem(itemParent);
				return;
			}
			case 23: {
				final ServerConfig account = selectionModel.getSelected();
				// The flight-mode check comes before the account check, so in flight mode the
				// storage path is never opened.
				if(isFlightModeEnabled()) {
					viewHandler.showTimedAlert(null, TextResources.getString(54), AlertType.WARNING);
					return;
				}
				if(account != null) {
					final String url = account.getStoragePath();
					if(url != null) {
						try {
							// the platform may require the MIDlet to exit before handling the request
							if(app.platformRequest(url)) {
								exitMidlet();
							}
						}
						catch(ConnectionNotFoundException ignore) {
							// nothing to open
						}
					}
				}
				return;
			}
			case 24: {
				ServerConfig conf = selectionModel.getSelected();
				PhotoListForm form = new PhotoListForm(uploadQueue.findEntries(conf));
				viewHandler.display(form, true);
				reopenIfAuthFailed();
				return;
			}
			case 25: {
				ServerConfig acnt = selectionModel.getSelected();
				ResizeOptionsForm sizes =
					new ResizeOptionsForm(acnt, SettingsStore.parseIntList("ImageSizes", ',', new int[]{-1, -1}), false);
				viewHandler.display(sizes, true);
				return;
			}
			case 26: {
				viewHandler.display(new InfoForm((short) 1), true);
				return;
			}
			case 27: {
				PostForm postForm = new PostForm(null);
				viewHandler.display(postForm, true);
				return;
			}
			case 29: {
				final TagList tagList = TagList.getInstance();
				// A null old name means a new tag, and addTag gives its index. Otherwise the tag
				// is renamed and the index stays -1.
				final PostForm postForm = (PostForm)viewHandler.currentView();
				final String oldName = postForm.getText();
				final String newName = postForm.getInput();
				int index = -1;
				if(oldName == null) {
					index = tagList.addTag(newName);
				}
				else {
					tagList.replaceTag(oldName, newName);
				}
				// popView removes the tag edit form and returns the tag selector beneath it, which
				// command 32 pushed.
				final TagSelector tagSelector = (TagSelector)viewHandler.popView();
				final String[] tags = tagList.getTags();
				final int tagCount = (tags == null ? 0 : tags.length);
				final boolean appended = (index != -1);
				// optimization to save ui update if impact is not sufficient
				if((oldName != null) || ((tagCount == 1) && appended)) {
					tagSelector.setTags(tags);
				}
				else if(appended) {
					tagSelector.insertTag(index, newName);
				}
				viewHandler.display(tagSelector, false);
				return;
			}
			case 30: {
				final TagSelector tagSelector = (TagSelector)viewHandler.currentView();
				final String[] tags = tagSelector.getSelectedTags();
				final TagList tagList = TagList.getInstance();
				tagList.removeTags(tags);
				tagSelector.setTags(tagList.getTags());
				return;
			}
			case 31: {
				TagSelector tagSelector = (TagSelector)viewHandler.currentView();
				String[] selectedTags = tagSelector.getSelectedTags();
				EntryForm entryForm = (EntryForm)viewHandler.popView();
				entryForm.setTags(selectedTags);
				viewHandler.display(entryForm, false);
				return;
			}
			case 32: {
				//Select tags
				final EntryForm entryForm = (EntryForm)viewHandler.currentView();
				final TagList tagList = TagList.getInstance();
				final String[] tags = tagList.getTags();
				entryForm.getTags();
				final TagSelector tagSelector = new TagSelector(tags);
				viewHandler.display(tagSelector, true);
				// open the post tag dialog if there is no tag available.
				if(tagList.isEmpty() == true) {
					viewHandler.display(new PostForm(null), true);
				}
				return;
			}
			case 33: {
				showSelectionPrompt();
				return;
			}
			case 34: {
				final EntryForm form = (EntryForm)viewHandler.currentView();
				form.deleteSelected();
				return;
			}
			case 35: {
				final Displayable currentView = viewHandler.currentView();
				UploadEntry entry = null;
				if(currentView instanceof EntryForm) {
					final EntryForm entryForm = (EntryForm)currentView;
					entry = entryForm.commit();
				}
				startUpload(entry);
				return;
			}
			case 36: {
				final FileItem[] items = promptHandler.getFiles();
				
				// popView removes the file picker and returns the view below it. If that view is
				// not an entry form, a new empty one is pushed.
				Displayable view = viewHandler.popView();
				EntryForm entryForm;
				if(view == null || !((view instanceof EntryForm))) {
					entryForm = new EntryForm(null);
					viewHandler.pushView(entryForm);
				}
				else {
					entryForm = (EntryForm)view;
				}
				entryForm.addItems(items, true);
				closePrompt();
				viewHandler.display(entryForm, false);
				return;
			}
			case 37: {
				final EntryForm entryForm = (EntryForm)viewHandler.currentView();
				final FileItem item = entryForm.getSelectedItem();
				if(item != null) {
					FileBrowserControl.openImage(item);
				}
				return;
			}
			case 38: {
				viewHandler.popView();
				if(authTask == null)
				{
					// At most one authentication task runs at a time, on its own thread.
					authTask = new FlickrAuthTask(this);
					final Thread authThread = new Thread(authTask);
					authThread.start();
				}
				return;
			}
			case 39: {
				// canceling from the upload list screen asks for confirmation
				if (screenParent!=null && screenParent instanceof UploadListScreen) {
					final String message = TextResources.getString(58);
					viewHandler.showConfirm(null, message, (short) 51, (short) 52);
					return;
				}
				if (itemParent!=null && itemParent instanceof ResultItem) {
					ResultItem resultItem = (ResultItem)itemParent;
					UploadEntry pendingUpload = (UploadEntry)resultItem.getRecord();	
					boolean canceled = uploadQueue.cancelUpload(pendingUpload);
					if(canceled == false) {						
						viewHandler.showTimedAlert(null, TextResources.getString(32), AlertType.ERROR);
					}
				}
				return;
			}
			case 40: {
				Log.info("[Control.hideUpload] launchMode", launchMode);
				// Hiding the upload exits or goes to the background in mode 1, goes back in mode
				// 2, and throws in mode 0.
				switch(launchMode) {
					case 1:
						exitOrToBackground();
						break;
					case 2:
						returnToPrevious();
						break;
					default:
						throw new IllegalStateException();
				}
				return;
			}
			case 41:
			case 42: {
				handleConfirmation(id);
				return;
			}
			case 43: {
				ResultItem listItem = (ResultItem)itemParent;
				UploadEntry entry = (UploadEntry)listItem.getRecord();
				uploadQueue.deleteUpload(entry);
				return;
			}
			case 44: {
				UploadEntry entry = (UploadEntry)((ResultItem)itemParent).getRecord();
				switch (entry.getState()) {
					case -10:
					case -5: {
						break;
					}
					case 5:
					case 9:
					case 10: {
						showUploadProgress(entry);
						break;
					}
					default: {
						openEntryItem(itemParent);
						break;
					}
				}
				return;
			}
			case 46: {
				viewHandler.redisplay();
				return;
			}
			case 47: {
				ServerConfig acct = selectionModel.getSelected();
				String template = TextResources.getString(80);
				String message = DataFile.replaceTokens(new String[]{"%U", acct.getLogin()}, template);
				viewHandler.showConfirm(null, message, (short) 17, (short) 46);
				return;
			}
			case 48: {
				EntryForm editForm = (EntryForm)viewHandler.currentView();
				Displayable previousView = viewHandler.previousView();
				boolean didSaveInvoked = true;
				// Unless the previous view is the photo list, the form is saved first and a
				// successful save goes straight back. After a failed save, or when coming from the
				// photo list, confirmation is asked if launched with files or if the form has
				// changes.
				if (previousView != null && !(previousView instanceof PhotoListForm)) {
					boolean success = editForm.save(true);
					if (success) {
						returnToPrevious();
						return;
					}
					didSaveInvoked = false;
				}
				if (launchMode == 1 || editForm.hasChanges(didSaveInvoked)) {
					viewHandler.showConfirm(null, TextResources.getString(85), (short) 42, (short) 41);					
				}
				else {
					returnToPrevious();
				}
					
				return;
			}
			case 49: {
				if(promptHandler != null) {
					promptHandler.refresh();
				}
				return;
			}
			case 50: {
				final ResizeOptionsForm sizes = (ResizeOptionsForm)viewHandler.currentView();
				final ServerConfig acnt = sizes.getSelectedSettings();
				if(!selectionModel.updateAccount(acnt)) {
					viewHandler.showTimedAlert(null, TextResources.getString(21), AlertType.ERROR);
					return;
				}
				// In mode 0, saving the size settings ends the session by exiting or going to the
				// background.
				if(launchMode == 0) {
					exitOrToBackground();
					return;
				}
				final Displayable previousView = viewHandler.popView();
				viewHandler.display(previousView, false);
				return;
			}
			case 51:
			case 52: {
				handleConfirmation(id);
				return;
			}
			case 53: {
				ResultItem listItem = (ResultItem)itemParent;
				UploadEntry entry = (UploadEntry)listItem.getRecord();
				Log.info("[Control.startUpload] start upload entry " + entry.getUploadId() + " state " + entry.getState() );
				switch (entry.getState()) {	
					case -10:
					case -5: {
						break;
					}
					case 0: {
						Log.info("[Control.startUpload] start uploading ");
						startUpload(entry);				
						break;
					}
					case 5:
					case 9:
					case 10: {
						showUploadProgress(entry);	
						break;
					}
					default: {
						openEntryItem(listItem);
						break;
					}
				}
				return;
			}
			case 54: {
				if(authTask == null) {
					authTask = new FlickrAuthTask(this, selectionModel.getSelected());
					new Thread(authTask).start();
				}
				return;
			}
			case 55: {
				// reset flag before canceling to avoid displaying idle prompt
				reauthPending = false;
				viewHandler.redisplay();
				uploadQueue.cancelAll();
				return;
			}
			case 56: {
				viewHandler.popView();
				returnToPrevious();
				return;
			}
			case 59: {
				viewHandler.popView();
				showUploadList(false);
				return;
			}
			default: {
				Log.error("[Control.handleAction] unsupported action: " + id);
				return;
			}
		} // End of switch(action).
	}// End of handleAction.

	private final void showEntryList() {
		// get account from user
		showUploadList(true);
		startNetworkCheck();
	}

	private void handleConfirmation(short cmdId) {
		Displayable currentView = viewHandler.currentView();
		// Dismissing the alert runs command 46, a redisplay, unless mode 1 changes it to 3 below.
		short dismissCommand = 46;
		String message = null;
		AlertType alertType =  AlertType.CONFIRMATION;
		// possible current view can be EntryForm or UploadListScreen
		if (currentView instanceof EntryForm) {
			EntryForm editForm = (EntryForm)currentView;
			switch(cmdId) {
				case 42: {
					// commit 
					UploadEntry userSelection = editForm.commit();
					// A committed entry without an account gets the currently selected one.
					if(userSelection.getInfo() == null) {
						ServerConfig info = selectionModel.getSelected();
						userSelection.setInfo(info);
					}
					String[] urls = userSelection.getAllUrls();
					final TagList tagList = TagList.getInstance();
					tagList.addTags(urls);
					boolean success = uploadQueue.saveUpload(userSelection);
					if(success == false) {
						message = TextResources.getString(84);
						alertType = AlertType.ERROR;
					}
					else {
						message = TextResources.getString(83);
					}
					
					if (statusView != null) {
						statusView.setCount(uploadQueue.countEntries(selectionModel.getSelected()));
					}
					break;
				}
			}
		}
		else if(currentView instanceof UploadListScreen) {
			UploadListScreen listScreen = (UploadListScreen)currentView;
			UploadEntry queue = listScreen.getEntry();
			switch(cmdId) {
				case 51: {
					// Command 51 cancels the queue shown; command 52 only redisplays.
					boolean canceled = uploadQueue.cancelUpload(queue);
					if(canceled == false) {
						message = TextResources.getString(84);
						alertType = AlertType.ERROR;
					} else {
						message = TextResources.getString(83);
					}
					break;
				}
				case 52: {
					viewHandler.redisplay();
					return;
				}
			}
		}
		// In mode 1 there is no view to return to. With no message the app exits or goes to the
		// background at once; with a message, dismissing the alert runs command 3, which does the
		// same.
		if(launchMode == 1) {
			currentView = null;
			if(message == null) {
				exitOrToBackground();
				return;
			}
			dismissCommand = 3;
		}
		else {
			// Outside mode 1 the confirmation's own view is removed. A photo list beneath it is
			// reloaded from the queue before it is shown.
			currentView = viewHandler.popView(); // this returns the current screen
			if(currentView instanceof PhotoListForm) {
				refreshUriForm(currentView);
			}
		}

		if(message != null) {
			viewHandler.showAlertWithCommand(null, message, alertType,
				dismissCommand);	
			return;
		}
		viewHandler.display(currentView, false);
	}
	/**
	 *  Refreshes the photo list form with the entries of the selected account.
	 *  @param currentView the PhotoListForm
	 */
	private final void refreshUriForm(final Displayable currentView) {
		ServerConfig selectedServer = selectionModel.getSelected();
		UploadEntry[] uris = uploadQueue.findEntries(selectedServer);
		PhotoListForm uriForm = (PhotoListForm)currentView;
		uriForm.populate(uris);
	}
	/**
	 *  Queues the entry for upload and shows its progress.
	 *	@param entry the entry to upload.
	 *	@return false if the entry has no files.
	 */
	private boolean startUpload(final UploadEntry entry) {
		// A null entry throws. Command 35 can pass null when the current view is not an entry
		// form.
		if (entry == null) {
			throw new IllegalStateException();
		}
		final TagList tagList = TagList.getInstance();
		String errorMessage = null;
		String[] allUrls = entry.getAllUrls();
		tagList.addTags(allUrls);
		// An entry with no files only shows an error alert, and the method returns false.
		if (entry.getFilesTotal()==0) {
			//no items to upload --> cancel
			errorMessage = TextResources.getString(23);
		}
		else if (entry.getInfo() == null) {			
			final ServerConfig info = selectionModel.getSelected();			
			if(info != null) {
				entry.setInfo(info);
			}
			else {
				// With no account on the entry and none selected, this is only logged and the
				// upload goes on.
				Log.error("[Control.startUpload] no account selected");
			}			
		}
		if(errorMessage == null) {
			uploadQueue.startUpload(entry);
		}
		if (errorMessage != null) {
			viewHandler.showTimedAlert(null, errorMessage, AlertType.ERROR);
			return false;
		}
		// The form that started the upload is removed from the stack, except when the photo list
		// is current.
		if (!(viewHandler.currentView() instanceof PhotoListForm)) {
			viewHandler.popView();
		}
		// A queued entry is replaced by a copy under a new id; the queue appends it last.
		UploadEntry[] queued = uploadQueue.findEntries(entry.getInfo());
		showUploadProgress(queued[queued.length - 1]);
		return true;
	}

	/**
	 *  Updates upload progress
	 *	@param entry upload to show
	 */
	private final void showUploadProgress(UploadEntry entry) {
		restoreListSelection(viewHandler.currentView());
		boolean advancedMode = false;
		// The simple progress view is used only when launched with files and background mode is
		// off.
		if (bgModeEnabled || (launchMode != 1)) {
			advancedMode = true;
		}
		UploadListScreen pendingListView = new UploadListScreen(entry, advancedMode);
		viewHandler.display(pendingListView, true);
		reopenIfAuthFailed();
	}
	/**
	 *	Unintializes the file picker. 
	 */
	private final void closePrompt() {
		promptHandler.releaseResources();
		promptHandler = null;
	}

	/**
	 *	Navigates to previous view. 
	 */
	private void returnToPrevious() {
		final Displayable currentView = viewHandler.currentView();
		final Displayable nextView = viewHandler.popView();

		// Leaving the file picker also releases it. Returning to the photo list reloads it from
		// the queue first.
		if((currentView instanceof SelectionForm) && promptHandler != null) {
			closePrompt();
		}
		else if(nextView != null && nextView instanceof PhotoListForm) {
			refreshUriForm(nextView);
		}
		// now update display
		if(nextView != null) {
			viewHandler.display(nextView, false);
			reopenIfAuthFailed();
		}
	}

	/**
	 *	Displays search UI.
	 */
	private void showSelectionPrompt() {
		final SelectionForm view = new SelectionForm();
		// Any previous picker is released before a new one replaces it.
		if(promptHandler != null) {
			promptHandler.releaseResources();
		}
		promptHandler = new FileBrowserControl(view);
		promptHandler.showRootList(null);
		viewHandler.display(view, true);
	}

	/**
	 *	Opens the entry of the given item for editing, or the file browser if there is none. 
	 */
	private void openEntryItem(Item resultItem) {
 		Displayable currentView = viewHandler.currentView();
 		UploadEntry entry = null;
 		if (resultItem!=null && resultItem instanceof ResultItem) {
 			ResultItem listItem = (ResultItem)resultItem;
 			entry = (UploadEntry)listItem.getRecord();
 		}
 		restoreListSelection(currentView);
		// An item without an entry opens the file browser instead of an edit form.
		if(entry == null) {
			showSelectionPrompt();
			return;
		}
		EntryForm entryForm = new EntryForm(entry);
		viewHandler.display(entryForm, true);
	}
	/**
	 *	Restores the selection of a photo list form.
	 *	@param currentView The view of the form.
	 */
	private static void restoreListSelection(Displayable currentView) {
		if(currentView instanceof PhotoListForm){
			PhotoListForm uriForm = (PhotoListForm)currentView;
			uriForm.restoreSelection();
		}
	}

	/**
	 *	Entry point after selecting an account.
	 *	@param acnt the selected account.
	 */
	private void selectAccount(final ServerConfig acnt) {
		selectionModel.setSelected(acnt);
		// Mode 0 edits the account's image sizes. With one account, shouldReturnToForm is true.
		if(launchMode == 0) {
			// if single account, exit size dialog with explicit OK, otherwise just back
			boolean shouldReturnToForm = selectionModel.getAccountCount()>1 ? false : true;
			ResizeOptionsForm sizes =
				new ResizeOptionsForm(acnt, SettingsStore.parseIntList("ImageSizes", ',', new int[]{-1, -1}), shouldReturnToForm);
			viewHandler.display(sizes, true);	
		}
		else if(launchMode == 1) {
			// In mode 1 the entry built from the launch files is edited, and it is used only once.
			final EntryForm entries = new EntryForm(pendingEntry);
			viewHandler.display(entries, true);
			pendingEntry = null;
		}
		else {
			// statusView is kept so that upload events and confirmations can update its count and
			// progress.
			statusView = new UploadForm(acnt);
			statusView.setCount(uploadQueue.countEntries(acnt));
			final UploadEntry next = uploadQueue.nextUpload();
			if(next != null) {
				updateStatusPercent(next);
			}
			viewHandler.display(statusView, true);
			reopenIfAuthFailed();
			
		}
	}

	/**
	 *	Shows a warning in flight mode, otherwise the network check form.
	 */
	private final void startNetworkCheck() {
		if(isFlightModeEnabled()) {
			viewHandler.showTimedAlert(null, TextResources.getString(54), AlertType.WARNING);
			return;
		}
		viewHandler.display(new InfoForm((short) 4), true);
	}

	/**
	 *	Triggers UploadServer to send the latest URIs of the account.
	 */
	private final void sendLatestURIs(final ServerConfig account) {
		//check if uploadServer instance exists & account is not null
		if (uploadServer != null && account!=null) {
			final boolean success = uploadServer.sendPropertiesNotification(null, account.getStoragePath());
			if(success == true) {
				Log.info("[Control.sendLatestURIs] OK");
			}
			else {
				Log.info("[Control.sendLatestURIs] FAILED");
			}
		}
	}

	// ++++++++++++++++++++++++ EventCallback impl +++++++++++++++++++++++++

	/**
	 *	Receives upload progress.
	 *	@param type the event type.
	 *	@param cause the cause of an interruption.
	 *	@param entry the entry that was affected.
	 */
	public synchronized void handle(final byte type, final byte cause, UploadEntry entry) { 
	   try{
		 	// In the background only an authentication failure is reported, through the background
		 	// handler.
		 	if(bgHandler != null && !bgHandler.isDisplayActive()) {
				// in background only an authentication failure is reported
				if(type == 1 && cause == -1) {
					displayInterruptedNote(cause, true);
				}
			}
			else {
				// update views only when the midlet is in foreground
				Displayable currentView = null;
				if(viewHandler != null) {
					currentView = viewHandler.currentView();
				}
				if (type == 1) {
					if(currentView != null && currentView instanceof UploadListScreen) {
						UploadListScreen listScreen = (UploadListScreen)currentView;
						// Assumes type-1 events carry an entry. Only the entry shown in the list
						// screen triggers the note.
						if(entry.getState() == -10 && listScreen.getEntry().equals(entry)) {
							// upload finished: show note
							final short finalCommand;
							// In mode 1, dismissing the note runs command 3, which exits or goes
							// to the background. Otherwise the view goes back first and dismissing
							// redisplays it; it is not shown before the note, as MicroEmulator
							// shows a view later than an alert and would cover the note.
							if(launchMode == 1) {
								finalCommand = 3;
							}
							else {
								Displayable previous = viewHandler.popView();
								if(previous instanceof PhotoListForm) {
									refreshUriForm(previous);
								}
								finalCommand = 46;
							}
							viewHandler.showAlertWithCommand(null,
											TextResources.getString(105),
											AlertType.CONFIRMATION, finalCommand);
							sendLatestURIs(entry.getInfo());
						}
					}
					if(currentView != null && (cause == -1 || cause == -2)) {
						if(cause == -1) {
							// The flag is set before displayInterruptedNote runs, because in the
							// foreground that method calls reopenIfAuthFailed, which shows the
							// re-authentication prompt only while the flag is true.
							reauthPending = true;
						}
						displayInterruptedNote(cause, false);
					}
					if (statusView != null) {
						statusView.setCount(uploadQueue.countEntries(selectionModel.getSelected()));
					}
				}
				if (statusView != null) {
					updateStatusPercent(entry);
				}
				
				//current view also gets the event
				if((bgHandler==null || bgHandler.isDisplayActive()) && currentView instanceof EventCallback) {
					((EventCallback)currentView).handle(type, cause, entry);
				}
			}
			if(activeStandby!=null){
				activeStandby.handle(type, cause, entry);	
			}
			// In the background with nothing pending and ExitWhenFinished set, the last event ends
			// the app.
			if(bgHandler!=null && !bgHandler.isDisplayActive() && !uploadQueue.hasPending() && isPropertyEnabled("ExitWhenFinished")) {
				exitMidlet();
			}
		}
		 catch(Exception ce){
			 Log.error("[Control.uploadProgress] failed", ce);

		 }
	}

	/**
	 *	Refreshes the photo list form if it is shown.
	 */
	public final void finish() {
		try
		{
			// In the background viewHandler is null; the resulting exception is caught and only
			// logged.
			if (viewHandler.currentView() instanceof PhotoListForm)
			{
				PhotoListForm photoList = (PhotoListForm) viewHandler.currentView();
				ServerConfig conf = selectionModel.getSelected();
				photoList.populate(uploadQueue.findEntries(conf));
			}
		}
		catch (Exception e)
		{
			Log.info("[Control.updateEntryListChanges]  pending upload not in view now");
		}
	}
	/**
	 *	Updates the progress bar in upload screen.
	 *	@param entry The entry being shown.
	 */
	private final void updateStatusPercent(final UploadEntry entry) {
		// Only states 9 and 10 report a percentage; every other state clears it with -1.
		final int state = entry.getState();
		switch (state)
		{
			case 9:
			case 10: {
				final int progress = entry.getProgress();
				statusView.setProgress(progress);
				break;
			}
			default: {
				statusView.setProgress(-1);
				break;
			}
			
		}
		

	}

	/**
	 *	Displays prompt for interrupted operation
	 *	@param cause The cause of the interruption.
	 *	@param bgMode Whether the app is in background mode and no display is available.
	 */
	private final void displayInterruptedNote(final byte cause, boolean bgMode) {
		String text = null;
		Log.info("[Control.displayInterruptedNote] bgMode="+bgMode);
		switch (cause) {
			case -1: {
				Log.info("[Control.displayInterruptedNote] case UploadStatusListener.ERR_AUTHENTICATION");
				if(bgMode==true) {
					reauthPending = true;
					text = Strings.get(59);
				}
				else {
					// In the foreground an authentication failure shows no text. The
					// re-authentication prompt appears at once if the current view allows it;
					// otherwise the flag stays set and the prompt is shown by the next call to
					// reopenIfAuthFailed.
					if (!reopenIfAuthFailed()) {
						reauthPending = true;
					}
				}
				
				break;
			}

			// There is no break here, so a communication error falls through to the default branch
			// and shows the same note as any other cause.
			case -2: {
				Log.info("[Control.displayInterruptedNote] case UploadStatusListener.ERR_COMMUNICATION");

			}
			default: {
				Log.info("[Control.displayInterruptedNote] case default");
				text = TextResources.getString(57);				
				break;
			}
		}

		Log.info("[Control.displayInterruptedNote] text="+text);
		
		if(text != null) {
			if (bgMode==true) {
				Log.info("[Control.displayInterruptedNote] bgHandler.displayIdlePrompt(text)");

				bgHandler.showMessage(text);
			}
			else {
				Log.info("[Control.displayInterruptedNote] viewHandler.displayNote(null, text, AlertType.ERROR)");

				viewHandler.showTimedAlert(null, text, AlertType.ERROR);
			}
		}
	}
	
	private final boolean reopenIfAuthFailed() {
		if (reauthPending) {		
			final Displayable currentView = viewHandler.currentView();
			// The prompt is shown only on the status form or an ImageStateHandler view, and the
			// flag is cleared when it is. Command 54 restarts authentication and 55 cancels all
			// uploads.
			if((currentView instanceof UploadForm)||(currentView instanceof ImageStateHandler)) {
				reauthPending = false;
				viewHandler.showDefaultAlert(-1, 76, (short) 54, (short) 55);
				return true;
			}
		}
		return false;
	}

	// Static accessors for FlickrAuthTask and DisplayCheckThread.

	static ViewHandler getViewHandler(final UploadControl control) {
		return control.viewHandler;
	}

	static UploadApp getApp(final UploadControl control) {
		return control.app;
	}

	static DisplayController getBgHandler(final UploadControl control) {
		return control.bgHandler;
	}

	static AccountStore getSelectionModel(final UploadControl control) {
		return control.selectionModel;
	}

	static UploadForm getStatusView(final UploadControl control) {
		return control.statusView;
	}

	static UploadHandler getUploadQueue(final UploadControl control) {
		return control.uploadQueue;
	}

	static void sendLatestUrisOf(final UploadControl control, final ServerConfig account) {
		control.sendLatestURIs(account);
	}

	static void selectAccountOf(final UploadControl control, final ServerConfig account) {
		control.selectAccount(account);
	}

	static FlickrAuthTask clearAuthTask(final UploadControl control, final FlickrAuthTask task) {
		return control.authTask = task;
	}

	static void initForegroundOf(final UploadControl control, final Display display, final long startTime) {
		control.initForeground(display, startTime);
	}
}

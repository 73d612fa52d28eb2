/*
 * A MIDlet that loads saved settings and a string table at startup, builds a ScreenHost, and runs
 * server requests on background threads as a small numbered state machine. startApp must run
 * first, because the other methods use the paramStore, screen, strings and buffers it creates.
 * Requests enter through startRequest or handleCached and then enqueue, which puts the page, data,
 * code and mode into shared pending fields and starts a thread that runs run(). run walks through
 * request codes, calling HttpClient and passing each answer to the screen, and holds screen.paused
 * or screen.waiting while it works. destroyApp writes the server use state and the display, sound
 * and font options back to the store and saves it.
 */
package ixteza;

import common.CommonUtil;
import common.ParamStore;
import httpConnect.HttpClient;
import multimedia.SoundPlayer;
import screen.MenuItem;
import screen.ScreenHost;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet class incapsulates 
 * creation and destroying of single MIDlet. 
 * This class also contains all settings of the chat client,
 * and loads all needed resources and classes 
 */
public class IxtezaMidlet extends MIDlet implements Runnable {
	/** flag, do we paint through the screen buffer */
	public boolean bufferEnabled = false;
	
	/** true, if all settings and classes were initialized */
	private boolean started = false;
	
	/** list of ixteza server */
	public StringBuffer httpUrls;
	
	/** list of ixteza server state */
	public StringBuffer httpUseState;

      /** variable to separate pairs */
    private char pairSeparator = '|';

	/** the prefix of each hex-coded character */
	private char key = '~';

     /** variable to separate keys and values */
	private char keyValueSeparator = '=';

	/** variable to separate entries */
	private char entrySeparator = '&';

	/** variable to separate name and values */
	private char nameValueSeparator = ':';
	
    /** object-manager for all display services */
	private Display display;

	/** object to work with HTTPConnect */
	public HttpClient httpClient;
	
	/** object to work with any settings and resmstore (saved-settings) */
	public ParamStore paramStore;
	
	/** id of the string table's language */
    public StringBuffer languageId;
    
    /** name of the string table's language */
    public StringBuffer languageName; 

    /** midlet version in readable view */
    public String version;
    
    /** id and name of the language chosen for the next dictionary */
    public String chosenLanguageId;
    public String chosenLanguageName;
    /**
     * Replaced in startApp by the "MicroEdition-Time" application property when one is set, and
     * handed to the HttpClient constructor.
     */
    private int editionTime = 1008;

	/**
	 * Numbered UI string table, filled by initConfig and shared with ScreenHost and HttpClient; a
	 * successful dictionary download overwrites its entries in place.
	 */
	public String[] strings;

    /** current screen status: 
	       0 - unknown,
		   1 - unregistered demo,
		   2 - full version
	 */
    public int status = 0;
    
    /** current sound manage */
    private SoundPlayer player;
    
    /** flag, is current sound valid (have we loaded it successfully) */
    public boolean soundReady = true;

    /** flag, do we play sounds */
    public boolean soundEnabled;
	
	/** object to work with all graphics: drawing and processing */
    private ScreenHost screen;

    /** font size (0 medium, 1 small, 2 large) and face (0 system, 1 monospace, 2 proportional) */
	public int fontSize;
	/**
	 * Read from the third and fourth fields of the "gamuz" entry, and written back in the same
	 * positions by destroyApp.
	 */
	public int fontFace;

	/**
	 * Request parameters passed from enqueue to the thread started there; run copies page, code
	 * and mode into locals at its start, but reads pendingData again in cases 100 and 105.
	 */
	String pendingPage;
	int pendingCode;
	int pendingMode;
	Object pendingData;
	/**
	 * A REQ_DETAILS answer that arrived while the screen was paused, kept until the next
	 * successful IQ_SEND shows it after its own answer; handleCached clears both fields.
	 */
	Object savedData;
	String savedPage;

	/** load all members that used in saved settings */
	public final void loadSettings() {
		// One buffer builds both default values; it is emptied before the second one.
		StringBuffer buffer = new StringBuffer();
		buffer.append("http://www.primary-host.example").append(pairSeparator).
			append("http://www.backup-host.example");
		// Appends to the empty buffer made in startApp, so this must follow that step; if no
		// "_http" entry is stored, the two default servers joined by '|' are used.
		httpUrls.append(paramStore.get("_http", buffer.toString()));

		// Default "1|1" holds one use flag for each of the two default servers.
		httpUseState.append(paramStore.get("_httpUse", "1|1"));
		
		buffer.delete(0, buffer.length());
		// Default "false|true|0|0": no screen buffer, sound on, medium font size, system font
		// face.
		buffer.append("false").append(pairSeparator).append("true").append(
				pairSeparator).append("0").append(pairSeparator).append("0");
		// The stored text must have at least four '|' fields, and the last two must be numbers, or
		// the indexing or parsing below throws.
		String[] data = CommonUtil.split(paramStore.get("gamuz", buffer.toString()), pairSeparator);
		// Only the exact text "true" turns a flag on; any other text turns it off.
		bufferEnabled = (data[0].compareTo("true") == 0);
		soundEnabled = (data[1].compareTo("true") == 0);
		// soundReady becomes false only in playSound, after the player is found to be unavailable,
		// so sound stays off once that has happened.
		if (!soundReady) {
			soundEnabled = false;
		}
		fontSize = Integer.parseInt(data[2]);
		fontFace = Integer.parseInt(data[3]);
	}

	/** Called at startup and then only if destroyed by the application. */
	public final void startApp() {
		// The AMS can call startApp again after pauseApp; returning early keeps the existing
		// screen and settings instead of building new ones.
		if (started) 
			return;
		display = Display.getDisplay(this);
		paramStore = new ParamStore("LCParam");
		paramStore.load();
		
		httpUrls = new StringBuffer();
		httpUseState = new StringBuffer();
		languageId = new StringBuffer();
		languageName = new StringBuffer();

		// Read from the application descriptor, with "0.1" when the attribute is missing.
		version = CommonUtil.getSetting(this, "MIDlet-Version", "0.1");
		// The current default is passed as text, so a missing property leaves editionTime at 1008.
		editionTime = Integer.parseInt(CommonUtil.getSetting(this,
				"MicroEdition-Time", "" + editionTime));

		// loads all settings
		status = 1;
		// Stored status wins; with no "_Status" entry the status stays 1.
		status = Integer.parseInt(paramStore.get("_Status", "" + status));
		// initConfig must come before the screen is built, because ScreenHost is given the strings
		// table it fills.
		initConfig();
		loadSettings();
		// Created last, so the screen starts with the loaded string table and the settings already
		// set.
		screen = new ScreenHost(this.display, strings, this);
		// Set only after every step above has succeeded, so a failed start is retried on the next
		// startApp.
		started = true;
	}

	/** Called by the AMS to perform a normal exit. */
	public final void destroyApp(boolean unconditional) {
		// Stops the screen's loop before the settings are written out.
		screen.running = false;

		// save all current settings
		paramStore.put("_httpUse", httpUseState.toString());
		// Written in the same field order that loadSettings splits and reads.
		paramStore.put("gamuz", new StringBuffer().
			append(bufferEnabled?"true":"false").append(pairSeparator).
			append(soundEnabled?"true":"false").append(pairSeparator).
			append(fontSize).append(pairSeparator).
			append(fontFace).toString());

		// save and clear storage
		paramStore.save();

		// Clean the cached images
		MenuItem.imageCache = null;

		// Tells the AMS the MIDlet has finished its cleanup.
		notifyDestroyed(); }

	/** Called by the AMS when the application is paused. Nothing to do here */
	public final void pauseApp() { }

	/** Start of HTTP connection, for any mode
	@param page site address, data type depends on request type
	@param mode HTTP connect mode; 6 starts the registration request,
	            any other mode connects to the server first
	*/
	public final void startRequest(String page, int mode) {
		// The client is built on the first request only, with the server list and use flags as
		// they are at that moment.
		if (httpClient == null) {
			httpClient = new HttpClient(paramStore, this, 1, strings, 8, editionTime);
			httpClient.setServers(httpUrls.toString(), httpUseState.toString());
		}
		// Mode 6 jumps straight to the dictionary download (code 400); every other mode starts at
		// the registration check (code 10), e.g. mode 3 runs 10, 15, 17, then 20.
		enqueue(page, null, mode == 6 ? 400 : 10, mode); }

	/**
	 * Stores the request parameters and runs the request in a new thread.
	 */
	public final void enqueue(String page, Object data, int code, int mode) {
		// run reads these fields, so each request must be stored here before its thread starts.
		pendingPage = page; pendingCode = code; pendingMode = mode; pendingData =data;
		new Thread(this).start();
	}
/**
 * Shows the cached, not yet expired answers for the page;
 * without one, requests the page from the server.
 */
	public final void handleCached(int max, int group, String page, Object data) {
		// Pauses the screen while the cache is checked, so a details answer arriving now is kept
		// in savedPage instead of being shown.
		screen.paused = true;
		// Discards any details answer deferred earlier.
		savedData = null;
		savedPage = null;
		boolean download = true;
		// Cache key is "max:group:page", e.g. max 5, group 2, page "news" gives "5:2:news", the
		// same key storeValue writes.
		String recent = paramStore.get("" + max +
				nameValueSeparator + group + nameValueSeparator + page, null);
		if (recent != null) {
			// The stored value is a list of entries joined by '&', each "script:expiry", where
			// expiry is a time in milliseconds.
			String[] contents = CommonUtil.split(recent, entrySeparator);
			for( int i = 0; i < contents.length; i++ ) {
				String [] entry = CommonUtil.split(contents[i], nameValueSeparator);
				// Every entry whose expiry is still in the future is shown, in stored order; a
				// single one is enough to skip the download.
				if (System.currentTimeMillis() < Long.parseLong(entry[1])) {
					screen.processScript(false, entry[0]);
					download = false;
					screen.paused = false;
				}
			}
		}
		// Downloads only when a client already exists and no entry was shown; the request page
		// becomes "group|page", e.g. "2|news", starting at code 100.
		if (httpClient != null && download) {
			enqueue(new StringBuffer().append(group).append(pairSeparator).
					append(page).toString(), data, 100, 0); }
		else screen.paused = false;
	}

	/**
	 * Runs one request from the code stored by enqueue until a case leaves the loop, then clears
	 * whichever screen flag it set.
	 */
	public final void run() {
		String page = pendingPage;
		int code = pendingCode;
		int mode = pendingMode;
		boolean block = false;
		// A details request sets waiting rather than paused; while waiting is true, any IQ request
		// stays in its busy check until this one ends.
		if (code == 110) {
			screen.waiting=true;
			block = true;
		}
		else {
			screen.paused = true;
		}

		// Kept across steps so the error case can show the result of the request that failed.
		int requestResult = 0;
		StringBuffer buffer = new StringBuffer();
		boolean unreg = true;
		loop: while (true) {
			// The buffer is not cleared on the way into the error case, so showError receives the
			// server's last response.
			if (code != 500) 
				buffer.delete(0, buffer.length());
			switch( code ) {
			case 10: //REQ_CHECK:
				// A stored user of two characters or fewer, including the default "0", counts as
				// unregistered.
				unreg = paramStore.get("_user", "0").length() <= 2;
				code = 15; break;
			case 15: //REQ_CLIENT:
				if (unreg) screen.executeCommand(httpClient.progressItem, strings[32]);
				requestResult = httpClient.sendClientInfo("", version, buffer, languageId.toString(), unreg);
				code = 17;
				if (unreg) {
					screen.popItem();
					// Only unregistered users stop on a bad result; registered users go on to the
					// mode dispatch whatever sendClientInfo returned.
					if (requestResult != 102) code = 500;
				}
				break;
			case 17: //REQ_SELECTDOM:
				// Mode picks the next step: 1 connect, 2 integrator, 3 server list, 5 language
				// list; mode 7 reports to the screen and, like mode 6, ends the loop.
				if (mode == 1) code = 40;
				if (mode == 2) code = 200;
				if (mode == 3) code = 20;
				if (mode == 7) screen.onResult(-41, 511, "", null);
				if (mode == 5) code = 300;
				// The progress item pushed here is popped by the request case that follows.
				if (mode < 6) {
					screen.executeCommand(httpClient.progressItem, strings[32]);
				}
				else break loop;
				break;
			case 20: //REQ_SERVER_LIST:
				// Every server is marked available again before the list is fetched.
				for( int i = 0; i < httpClient.serverAvailable.length; i++ ) {
					httpClient.serverAvailable[i] = true;
				}
				requestResult = httpClient.request(22, buffer);
				screen.popItem();
				// Result 122 means the list arrived; it replaces httpUrls in memory.
				if (requestResult == 122) {
					httpUrls.delete(0, httpUrls.length());
					httpUrls.append(buffer.toString());
					screen.executeCommand(-321, "0");
					break loop;
				}
				else {
					code = 500;		
				}
				break;
			case 40: // REQ_CONNECT
				// Request body is "1|page".
				buffer.append(1).append(pairSeparator).append(page);
				requestResult = httpClient.request(11, buffer);
				screen.popItem();
				// Result 111 means success; the top screen is cleared before the returned script
				// runs.
				if ( requestResult == 111 ) {
					screen.clearTopAndWait();
					screen.processScript(true, buffer.toString());
					break loop;				
				}
				else {
					code = 500;
				}
				break;
			case 100: //REQ_IQ;
				// Shows the data progress item when data is attached, otherwise the plain one.
				code = 102;
				screen.executeCommand(pendingData == null ? httpClient.progressItem : httpClient.dataProgressItem, strings[35]);
				break;
			case 102: // IQ_CHECK_BUSY:
				// Polls every 25 ms until the screen is neither waiting nor needs a redraw.
				if (screen.waiting || screen.needsRedraw) {
					code = 102;
				}
				else {
					code = 105;
				}
				break;
			case 105: // IQ_SEND:
				// The attached data goes out through the client's payload field and is cleared
				// after a successful answer.
				httpClient.payload = pendingData;
				buffer.append(page);
				requestResult = httpClient.request(11, buffer);
				screen.popItem();
				if ( requestResult == 111 ) {
					screen.attachment = httpClient.payload;
					httpClient.payload = null;
					screen.processScript(true, buffer.toString());
					// A details answer deferred while the screen was paused is shown after this
					// request's own answer.
					if ( savedPage != null ) {
						screen.attachment = savedData; 
						savedData = null;
						screen.processScript(true, savedPage);
						savedPage = null;
					}
					break loop;				
				}
				else {
					code = 500;
				}
				break;
			case 110: // REQ_DETAILS
				buffer.append(page);
				requestResult = httpClient.request(11, buffer);
				// While the screen is paused the answer is kept for a later IQ_SEND, otherwise it
				// is shown at once.
				if ( requestResult == 111 ) {
					if (screen.paused) {
						savedData = httpClient.payload;
						savedPage = buffer.toString();
					}
					else {
						savedData = null;
						savedPage = null;
						screen.attachment = httpClient.payload;
						screen.processScript(true, buffer.toString());
					}
					httpClient.payload = null;
					break loop;
				}
				else {
					code = 500;
				}
				break;
			case 200: // REQ_INTEGRATOR:
				// append returns the same buffer, so the page is sent and the reply comes back in
				// that buffer.
				requestResult = httpClient.request(50, buffer.append(page));
				screen.popItem();
				if (requestResult == 150) {
					paramStore.put("_Status", "" + 1);
					status = 2;
					screen.executeCommand(-61, buffer.toString());
					break loop;
				}
				else {
					code = 500;
				}
				break;
			case 300: // REQ_LANGUAGE_LIST:
				// Result 123 means the language list arrived; the screen receives it as text.
				requestResult = httpClient.request(23, buffer);
				screen.popItem();
				if (requestResult == 123) {
					screen.executeCommand(-33, buffer.toString());
					break loop;
				}
				else {
					code = 500;
				}
				break;
			case 400: // REQ_DICTIONARY
				// Result 124 means the dictionary arrived; only then do the chosen language id and
				// name become current.
				screen.executeCommand(httpClient.progressItem, strings[60]);
				requestResult = httpClient.request(24, buffer.append(page));
				screen.popItem();
				if (requestResult == 124) {
					screen.executeCommand(httpClient.progressItem, strings[60]);
					languageName.delete(0, languageName.length());
					languageName.append(chosenLanguageName);
					languageId.delete(0, languageId.length());
					languageId.append(chosenLanguageId);

					StringBuffer store = new StringBuffer();
					// The reply is parsed into 0x96 (150) entries, the same count that initConfig
					// passes to loadStrings; '|' separates pairs, '=' keys from values, and '~'
					// starts a hex-coded character.
					String[] items = CommonUtil.parseStrings(buffer.toString(), 0x96, pairSeparator,
							keyValueSeparator, key);
					// Non-null entries are saved as "index=value|", e.g. "32=text|"; null entries
					// clear that slot in the live table.
					for( int i = 0; i < strings.length; i++ ) {
						if (items[i] != null) {
							store.append(i).append("=").append(items[i]).append("|");
						}
						strings[i] = items[i];
					}
					CommonUtil.storeStrings(paramStore, store.toString(), languageId, languageName);
					
					screen.popItem();
					// Goes back to sending client info with the new language id; with mode 6 the
					// loop then ends at case 17.
					code = 15;
					screen.executeCommand(-332, buffer.toString());
					break;
				}
				else {
					code = 500;
				}
				break;
			case 500:
				// Marks the error as shown before the client displays it, with the buffer holding
				// the failed response.
				screen.errorShown = true;
				httpClient.showError(requestResult, buffer, 0, 0);
				break loop;
			}
			// Waits 25 ms between steps, which also paces the busy polling in case 102.
			CommonUtil.sleep(25L);
		}
		// Only the flag set at the start of run is cleared here.
		if (block) {
			screen.waiting = false;
		}
		else {
			screen.paused = false;
		}
	}

	/**
	 * Writes under the same "max:group:page" key that handleCached reads; to be shown there, the
	 * value must be "script:expiry" entries joined by '&'.
	 */
	public final void storeValue( int max, int group, String page, String value ) {
		paramStore.put("" + max +
				nameValueSeparator + group + nameValueSeparator + page, value);
	}

	/**
	 * The player is created once, on the first call with sound enabled; if it is unavailable,
	 * sound is turned off, so later calls do nothing.
	 */
	public final void playSound(String resource, String type, int loops, byte[] data) {
		if (soundEnabled) {
			if (player == null) {
				player = CommonUtil.createPlayer();
				soundReady = player.isAvailable();
			}
			if (soundReady) {
				player.play(resource, type, loops, data);
			}
			else soundEnabled = false;
		}
	}

	/**
	 * Sets the default language and loads the string table.
	 */
	private void initConfig() {
		// Default language id, used until a dictionary for another language is downloaded.
		chosenLanguageId = "2";

		// The default language name is stored hex-coded with the '~' prefix and decoded here.
		chosenLanguageName = CommonUtil.decode("~420~443~441~441~43a~438~439", key);

		// Passes the store, the default language, the built-in table text and the buffers to fill
		// for the current language; the returned table is indexed 0 to 0x96 - 1.
		strings = CommonUtil.loadStrings(
			paramStore, chosenLanguageId, chosenLanguageName, 
			"0=|1=~4f~6b|2=~414~430|3=~41d~435~442|6=~412~44b~445~43e~434|8=~41b~438~446~435~43d~437~438~440~43e~432~430~43d~43e|9=~41d~435~43b~438~446~435~43d~437~438~440~43e~432~430~43d~43e|14=~41e~448~438~431~43a~430~3a|16=~412~43a~43b|17=~412~44b~43a~43b|20=~41d~430~437~430~434|25=~414~43e~441~442~443~43f~20~432~20~418~43d~442~435~440~43d~435~442~20~43d~435~20~440~430~437~440~435~448~435~43d|26=~421~435~440~432~435~440~20~43d~435~20~43d~430~439~434~435~43d|27=~41e~448~438~431~43a~430~20~432~20~43e~442~43f~440~430~432~43b~44f~435~43c~44b~445~2f~43f~43e~43b~443~447~435~43d~43d~44b~445~20~434~430~43d~43d~44b~445|28=~41e~448~438~431~43a~430~20~432~20~43f~43e~43b~443~447~435~43d~43d~44b~445~20~434~430~43d~43d~44b~445|29=~41d~435~43b~44c~437~44f~20~43f~43e~43b~443~447~438~442~44c~20~432~441~435~20~434~430~43d~43d~44b~435|30=~418~43d~442~435~440~43d~435~442~20~43e~448~438~431~43a~430|32=~421~43e~435~434~438~43d~435~43d~438~435~20~441~20~441~435~440~432~435~440~43e~43c|35=~41f~435~440~435~434~430~447~430~20~434~430~43d~43d~44b~445|60=~417~430~433~440~443~437~43a~430~20~441~43b~43e~432~430~440~44f|61=~412~44b~431~43e~440~20~44f~437~44b~43a~430|62=~41d~435~43b~44c~437~44f~20~441~43e~435~434~438~43d~438~442~44c~441~44f~20~441~20~441~435~440~432~435~440~43e~43c|63=~41d~435~43b~44c~437~44f~20~441~43e~435~434~438~43d~438~442~44c~441~44f~20~441~20~441~435~440~432~435~440~43e~43c~2e~a~412~43e~437~43c~43e~436~43d~44b~435~20~43f~440~438~447~438~43d~44b~3a~a~31~2e~41d~435~43f~440~430~432~438~43b~44c~43d~44b~435~20~43d~430~441~442~440~43e~439~43a~438~20~418~43d~442~435~440~43d~435~442~2d~434~43e~441~442~443~43f~430~20~442~435~43b~435~444~43e~43d~430~20~434~43b~44f~20~4a~61~76~61~2d~43f~440~438~43b~43e~436~435~43d~438~439~2e~a~32~2e~412~44b~20~43d~435~20~43f~43e~434~43f~438~441~430~43d~44b~20~43d~430~20~418~43d~442~435~440~43d~435~442~20~443~441~43b~443~433~438~20~443~20~432~430~448~435~433~43e~20~41e~43f~435~440~430~442~43e~440~430~2e~a~33~2e~41e~442~441~443~442~441~442~432~443~435~442~20~441~432~44f~437~44c~20~441~20~441~43e~442~43e~432~43e~439~20~441~435~442~44c~44e~2e~a~41d~430~441~442~440~43e~439~43a~438~20~442~435~43b~435~444~43e~43d~430~20~434~43b~44f~20~432~44b~445~43e~434~430~20~432~20~438~43d~442~435~440~43d~435~442~20~432~44b~20~43c~43e~436~435~442~435~20~443~437~43d~430~442~44c~20~443~20~432~430~448~435~433~43e~20~43e~43f~435~440~430~442~43e~440~430~20~438~43b~438~20~43d~430~439~442~438~20~43d~430~20~441~430~439~442~435~20~77~61~70~2e~61~76~61~63~73~2e~6e~65~74|64=~41e~448~438~431~43a~430~20~48~54~54~50~3a|65=~41e~448~438~431~43a~430~20~432~20~55~52~4c~20~438~43b~438~20~434~430~43d~43d~44b~445|66=~41f~43e~434~43a~43b~44e~447~438~442~44c~441~44f|68=~41d~430~441~442~440~43e~439~43a~438|69=~41f~43e~43c~43e~449~44c|70=~41e~20~43f~440~43e~433~440~430~43c~43c~435|71=~420~435~433~438~441~442~440~430~446~438~44f|72=~413~43b~430~432~43d~43e~435~20~43c~435~43d~44e|73=~414~430~43d~43d~430~44f~20~444~443~43d~43a~446~438~44f~20~43d~435~20~43f~43e~434~434~435~440~436~438~432~430~435~442~441~44f~20~442~435~43b~435~444~43e~43d~43e~43c|74=~411~43e~43b~44c~448~435|75=~412~432~435~434~438~442~435~20~43a~43e~434|77=~418~437~43c~435~43d~438~442~44c|78=~417~432~443~43a|79=~42f~437~44b~43a|80=~42d~43a~440~430~43d~43d~44b~439~20~431~443~444~435~440|81=~421~435~440~432~435~440~430~2c~20~43e~431~43d~43e~432~438~442~44c|82=~421~435~440~432~435~440~430~2c~20~43e~431~43d~43e~432~438~442~44c|83=~41f~440~438~43d~44f~442~44c|84=~41d~430~437~432~430~43d~438~435~20~43a~43e~43c~43f~430~43d~438~438~3a|86=~412~44b~431~440~430~43d~43d~44b~439~20~433~440~430~444~438~447~435~441~43a~438~439~20~444~43e~440~43c~430~442~20~43d~435~20~43f~43e~434~434~435~440~436~438~432~430~435~442~441~44f~20~442~435~43b~435~444~43e~43d~43e~43c|87=~3a~70~43f~43e~434~43a~43b~44e~447~430~439~442~435~441~44c~2c~20~437~43d~430~43a~43e~43c~44c~442~435~441~44c~20~438~20~43e~431~449~430~439~442~435~441~44c~20~432~20~41~56~41~43~53~20~4c~69~76~65~20~43~68~61~74~3a~70|88=~41f~440~438~432~435~442~20~21|90=~428~440~438~444~442~2c~20~440~430~437~43c~435~440|91=~421~440~435~434~43d~438~439|92=~41c~430~43b~435~43d~44c~43a~438~439|93=~411~43e~43b~44c~448~43e~439|94=~428~440~438~444~442~2c~20~433~430~440~43d~438~442~443~440~430|95=~421~438~441~442~435~43c~43d~44b~439|96=~41c~43e~43d~43e~448~438~440~438~43d~43d~44b~439|97=~41f~440~43e~43f~43e~440~446~438~43e~43d~430~43b~44c~43d~44b~439|98=~41a~443~43f~438~442~44c~20~44d~442~443~20~43f~440~43e~433~440~430~43c~43c~443|100=~4c~69~76~65~20~43~68~61~74|101=~43~6f~70~79~72~69~67~68~74~20~28~63~29~20~32~30~30~36~20~41~56~41~43~53~2e~20~41~6c~6c~20~72~69~67~68~74~73~20~72~65~73~65~72~76~65~64~2e~20~421~430~439~442~20~440~430~437~440~430~431~43e~442~447~438~43a~430~20~77~77~77~2e~61~76~61~63~73~2e~6e~65~74|102=~41f~43e~43b~44c~437~43e~432~430~442~435~43b~44c~20~4e~3a|103=~41f~440~43e~433~440~430~43c~43c~430~20~43f~440~435~434~43d~430~437~43d~430~447~435~43d~430~20~434~43b~44f~20~436~438~432~43e~433~43e~20~43e~431~449~435~43d~438~44f~20~43b~44e~434~435~439~20~43f~43e~441~440~435~434~441~442~432~43e~43c~20~447~430~442~430~20~438~20~43b~438~447~43d~43e~439~20~43f~435~440~435~43f~438~441~43a~438~2e~d~412~20~43f~440~430~432~43e~43c~20~432~435~440~445~43d~435~43c~20~443~433~43b~443~20~43e~442~43e~431~440~430~436~430~435~442~441~44f~20~43a~43e~43b~438~447~435~441~442~432~43e~20~43b~44e~434~435~439~20~432~20~43e~43d~43b~430~439~43d~435~20~28~41c~3a~416~29~2e~d~423~43f~440~430~432~43b~435~43d~438~435~20~434~436~43e~439~441~442~438~43a~43e~43c~20~438~43b~438~20~446~438~444~440~430~43c~438~2e~20~422~430~43a~436~435~20~43a~43b~430~432~438~448~438~3a~d~2a~2c~20~41b~435~432~430~44f~20~2d~20~433~43b~430~432~43d~43e~435~20~43c~435~43d~44e~2c~d~30~20~2d~20~437~430~43a~440~44b~442~44c~20~43e~43a~43d~43e~2c~d~23~20~2d~20~432~44b~431~440~430~442~44c~2e~d~412~20~43e~441~43d~43e~432~43d~43e~43c~20~447~430~442~435~3a~d~41a~43b~2e~412~43b~435~432~43e~20~2d~20~432~44b~437~43e~432~20~432~435~440~445~43d~435~433~43e~20~43c~435~43d~44e~3b~d~41a~43b~2e~412~43f~440~430~432~43e~20~2d~20~43c~435~43d~44e~20~440~430~431~43e~442~44b~20~441~20~432~44b~431~440~430~43d~43d~43e~439~20~441~442~440~43e~43a~43e~439~3b~d~41a~43b~2e~426~435~43d~442~440~430~43b~44c~43d~430~44f~2c~20~41f~440~430~432~430~44f~20~2d~20~441~43e~43e~431~449~435~43d~438~435~20~432~20~447~430~442~3b~d~30~20~2d~20~43e~431~43d~43e~432~438~442~44c~20~447~430~442~2e|105=~414~43b~44f~20~43f~440~438~43e~431~440~435~442~435~43d~438~44f~20~43f~43e~43b~43d~43e~439~20~432~435~440~441~438~438~20~43f~440~43e~433~440~430~43c~43c~44b~2c~20~43f~43e~436~430~43b~443~439~441~442~430~2c~20~43e~442~43f~440~430~432~44c~442~435~20~421~41c~421|106=~20~441~20~43a~43e~434~43e~43c~20|107=~20~43d~430~20~43d~43e~43c~435~440~20|109=~2e~20~421~442~43e~438~43c~43e~441~442~44c~20~421~41c~421~20~2d~20|110=~41a~443~43f~438~442~44c|", 
			languageId, languageName,
			0x96);
	}
		
}

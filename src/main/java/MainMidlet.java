/*
 * Loads localized strings, keeps per-level high score tables and key/value settings in
 * single-record stores, reads typed entries from a packed resource file, and runs the first start
 * before handing control to GameView. startApp calls init once, which loads strings, sets the
 * store names, loads the resource and then stored data, before the screen is created and the
 * trial/storage splash is checked. loadStoredData calls createInputForm, whose initData resets the
 * tables, before loadData fills them. Name entry blocks its caller by polling inputResult, which
 * handleCommand sets from commandAction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainMidlet extends MIDlet implements CommandListener {

	public String inputName;
	public int entryCount;
	public String[] names;
	public int[] scores;

	private String scoreStoreName;
	private String settingsStoreName;

	protected Display display;
	boolean storeFailed;

	protected Command exitCommand;

	private Hashtable settings = new Hashtable();
	
	protected String[] strings = new String[0];

	public boolean dirty;

	public boolean ready;
	public boolean trialActive;

	static String resourcePath;
	static int resourceSize;
	static int resourceFlags;
	static byte[] resourceData;
	static long seed;

	public Command inputOkCommand;
	public Command inputBackCommand;
	public Command inputCancelCommand;
	protected TextBox nameBox;
	private volatile int inputResult;

	GameView screen;
	boolean firstStart;
	private List soundList;
	private boolean soundAnswered = true;

	static int[] levelCounts;
	static String[][] entryNames;
	static int[][] entryStages;	
	static int[][] entryScores;
	
	String lastName;
	public static boolean enabled;

	/**
	 * Keeps at most the first 12 characters, the same limit the name TextBox is created with.
	 */
	public final String truncateName(String s) {
		if (s.length() > 12) {
			s = s.substring(0, 12);
		}
		return s;
	}

	/**
	 * Builds "/_" plus the uppercase hex of number, a dot and the extension; for example 255 and
	 * "png" give "/_FF.png".
	 */
	public static final String resourceFileName(int number, String extension) {
		String result = "/_" + Integer.toHexString(number).toUpperCase();
		result += "." + extension;
		return result;
	}

	/**
	 * Reads a header count, then per locale a UTF name and an int absolute offset, stopping at the
	 * first name that country starts with or at the last header. It then seeks to that section and
	 * reads an entry count, the highest index, and that many (index, UTF) pairs into strings.
	 * Entries already in strings are kept unless overwritten.
	 */
	public final void loadStrings(String fileName, String country) throws IOException {
		DataInputStream is = new DataInputStream(getClass().getResourceAsStream(fileName));
		int length = is.readInt();
		String name;
		int start;
		int consumed = 4;
		int i = 0;
		do {
			name = is.readUTF();
			start = is.readInt();
			// Each header costs 2 length bytes of the UTF, the name characters and 4 offset bytes;
			// for example "en" adds 8, so after one header consumed is 12.
			consumed += 4 + name.length() + 2;
		} while (++i < length && !country.startsWith(name));
		// The stream already sits consumed bytes in, so skipping the difference lands exactly on
		// the section's absolute offset.
		is.skip(start - consumed);
		length = is.readInt();
		int index = is.readInt();
		// Grows the table so the highest index fits, copying earlier entries so a later file can
		// overlay them.
		if (index > strings.length - 1) {
			String[] temp = strings;
			strings = new String[index + 1];
			System.arraycopy(temp, 0, strings, 0, temp.length);
		}
		for (i = 0; i < length; i++) {
			index = is.readInt();
			strings[index] = is.readUTF();
		}
		is.close();
	}

	/**
	 * Tries the full locale, such as "/sr_en-us.ini" for "en-US", then its first two characters,
	 * "/sr_en.ini", then "/sr.ini". All failures are swallowed, so strings can stay empty.
	 */
	final void loadLocaleStrings() {
		String country = System.getProperty("microedition.locale");
		if (country == null) country = "";
		country = country.toLowerCase();
		try {
			loadStrings("/sr_" + country + ".ini", country);
		} catch (Exception e) {
			if (country.length() > 2) {
				try {
					loadStrings("/sr_" + country.substring(0, 2) + ".ini", country);
					return;
				} catch (Exception e2) {}
			}
			try {
				loadStrings("/sr.ini", country);
			} catch (Exception e2) {}
		}
	}

	public final String getString(int id) {
		// Loads lazily on first lookup; if loading failed, strings is still empty and the index
		// access throws.
		if (strings.length == 0) loadLocaleStrings();
		return strings[id];
	}

	public final void init() {
		loadLocaleStrings();
		scoreStoreName = "RSHS7";
		settingsStoreName = "RSAD8";
		setResource("/res.raw");
		// names is null only until initData runs, so stored data is loaded at most once.
		if (names == null) loadStoredData();
	}

	/**
	 * A null value removes the key; with save set, the whole table is rewritten to its store
	 * immediately.
	 */
	public final void putSetting(String name, String value, boolean save) {
		if (value == null) {
			settings.remove(name);
		} else {
			settings.put(name, value);
		}
		if (save) saveSettings();
	}

	public final String getSetting(String name) {
		return (String)settings.get(name);
	}

	/**
	 * Names over 32 characters are cut to 32 before opening. Returns the first enumerated record,
	 * or null when the store is missing, empty or any error occurs.
	 */
	public final byte[] readRecord(String name) {
		if (name.length() > 32) {
			name = name.substring(0, 32);
		}
		byte[] result = null;
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			if (enumeration.hasNextElement()) {
				result = enumeration.nextRecord();
				store.closeRecordStore();
				return result;
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return null;
	}

	public final DataInputStream openRecordStream(String name) {
		byte[] data = readRecord(name);
		if (data != null) {
			return new DataInputStream(new ByteArrayInputStream(data));
		} else {
			return null;
		}
	}

	protected final void loadStoredData() {
		createInputForm();
		DataInputStream is = openRecordStream(scoreStoreName);
		loadData(is);
		try {
			if ((is = openRecordStream(settingsStoreName)) != null) {
				int count = is.readInt();
				for (int i = 0; i < count; i++) {
					settings.put(is.readUTF(), is.readUTF());
				}
			}
		} catch (Exception e) {}
	}

	public final void saveScoreBytes(byte[] data) {
		writeRecord(scoreStoreName, data);
	}

	/**
	 * Adds the new record before deleting the old one, so a failed add leaves the previous data in
	 * place and the store keeps a single record. storeFailed reflects only the most recent call.
	 */
	public final void writeRecord(String name, byte[] data) {
		if (name.length() > 32) {
			name = name.substring(0, 32);
		}
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			int oldId = -1;
			if (store.getNumRecords() > 0) {
				RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
				oldId = enumeration.nextRecordId();
				enumeration.destroy();
			}
			store.addRecord(data, 0, data.length);
			if (oldId != -1) {
				store.deleteRecord(oldId);
			}
			store.closeRecordStore();
			storeFailed = false;
		} catch (Exception e) {
			storeFailed = true;
			try {
				if (store != null) store.closeRecordStore();
			} catch (RecordStoreException x) {}
		}
	}

	/**
	 * Writes an int count followed by UTF key/value pairs, the layout loadStoredData reads back.
	 * It relies on keys() and elements() of the unchanged table walking entries in the same order.
	 */
	public final void saveSettings() {
		try {
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(s);
			os.writeInt(settings.size());
			if (!settings.isEmpty()) {
				Enumeration keys = settings.keys();
				Enumeration values = settings.elements();
				while(keys.hasMoreElements()) {
					os.writeUTF((String)keys.nextElement());
					os.writeUTF((String)values.nextElement());
				}
			}
			writeRecord(settingsStoreName, s.toByteArray());
		} catch (Exception e) {}
	}

	/**
	 * String 98 gives the trial length in days: a missing string means no trial, and a non-numeric
	 * one counts as expired. The "TS" record holds the last seen time and the accumulated time.
	 * Only forward clock movement is added, and a clock earlier than the stored time counts as
	 * expired. For example, 3 days allow 259,200,000 ms.
	 */
	protected final boolean checkTrial() {
		String value = getString(98);
		if (value == null) return false;
		int trialDays;
		try {
			trialDays = Integer.parseInt(value);
		} catch (Exception e) {
			return true;
		}

		String rsName = "TS";
		long time = System.currentTimeMillis();
		long refTime = time;
		long totalTime = 0;

		DataInputStream is = openRecordStream(rsName);
		try {
			if (is != null) {
				refTime = is.readLong();
				totalTime = is.readLong();
			}
		} catch (Exception e) {
			refTime = time;
		}

		totalTime += Math.max(0, time - refTime);
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		try {
			DataOutputStream os = new DataOutputStream(s);
			os.writeLong(time);
			os.writeLong(totalTime);
		} catch (Exception e) {}
		writeRecord(rsName, s.toByteArray());
		if ((refTime > time) || (totalTime > 24 * 3600 * (long)1000 * trialDays)) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Returns true when the game may start. Otherwise it shows message 99 for an expired trial or
	 * 26 when the last record write failed, with only the exit command. storeFailed here reflects
	 * writes made earlier in startup, such as the TS write in checkTrial.
	 */
	protected final boolean showSplash() {
		display = Display.getDisplay(this);
		String status = null;
		if (checkTrial()) {
			status = getString(99);
		} else if (storeFailed) {
			status = getString(26);
		}

		exitCommand = new Command(getString(9), Command.CANCEL, 10);
		if (status != null) {
			// Builds the message form only when the current screen is not already a Form.
			if (!(display.getCurrent() instanceof Form)) {
				Form form = new Form(getString(14));
				form.append(status);
				form.setCommandListener(this);
				form.addCommand(exitCommand);
				display.setCurrent(form);
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Copies the resource one byte at a time until end of stream. A missing resource or any error
	 * returns null.
	 */
	public static final byte[] readResourceBytes(String path) {
		try {
			DataInputStream inputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			int b;
			while ((b = inputStream.read()) != -1) {
				outputStream.write(b);
			}
			inputStream.close();
			return outputStream.toByteArray();
		} catch (Throwable t) {
			return null;
		}
	}


	/**
	 * Expects a 4-byte big-endian length, then that many data bytes. The length prefix is not part
	 * of the returned array. Collecting garbage first gives the single large allocation the most
	 * free memory.
	 */
	public static final byte[] readResourceBytesFor(Object owner, String path) {
		try {
			DataInputStream inputStream = new DataInputStream(owner.getClass().getResourceAsStream(path));
			int length = inputStream.readInt();
			System.gc();
			byte[] result = new byte[length];
			inputStream.readFully(result);
			inputStream.close();
			return result;
		} catch (Throwable t) {
			return null;
		}
	}
	

	public final int getCurrentFlag() {
		return resourceFlags;
	}

	/**
	 * Passes the path string as owner, so lookup goes through the String class with an absolute
	 * path. If loading fails, resourceData stays null and entry reads fall back to streaming the
	 * file.
	 */
	public static final void setResource(String path) {
		releaseResource();
		resourcePath = path;
		resourceData = readResourceBytesFor(path, path);
	}
	
	public static final void releaseResource() {
		resourceData = null;
		System.gc();
	}
	
	/**
	 * After the 4-byte length come a count byte, count 10-byte headers (type, flags, int offset,
	 * int size) and the data, with offsets counted from the end of the header table. The returned
	 * stream is positioned at the entry's data, and resourceSize and resourceFlags describe that
	 * entry. The caller reads and closes it.
	 */
	public static final InputStream openEntry(int type) {
		try {
			DataInputStream inputStream;
			if (resourceData != null) {
				inputStream = new DataInputStream(new ByteArrayInputStream(resourceData));
			} else {
				inputStream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
				// The in-memory copy excludes the length prefix, so only the file stream has to
				// skip it.
				inputStream.skip(4);
			}
			int count = inputStream.read() & 255;
			int i = 0;
			int type2;
			int flag2;
			int offset2;
			int size2;
			do {
				type2 = inputStream.readByte() & 255;
				flag2 = inputStream.readByte() & 255;
				offset2 = inputStream.readInt();
				size2 = inputStream.readInt();
			} while (++i < count && type != type2);
			// The loop always stops at the last header, so a type absent from the table must be
			// checked here.
			if (type != type2) {
				inputStream.close();
				return null;
			}
			// After i headers, (count - i) * 10 skips the rest of the table. For example, with
			// count 3 and a match on the first header, it skips 20 + offset2.
			inputStream.skip((count - i) * 10 + offset2);
			resourceSize = size2;
			resourceFlags = flag2;
			return inputStream;
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Decodes big-endian 4-byte ints, so bytes 00 00 01 02 give 258. Trailing bytes beyond a
	 * multiple of 4 are dropped.
	 */
	public static final synchronized int[] readIntArray(int type) {
		byte[] data = readBytes(type);
		if (data == null) return null;
		int[] result = new int[data.length / 4];
		int offset = 0;
		for (int i = 0; i < result.length; i++) {
			result[i] = (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
			offset += 4;
		}
		return result;
	}

	/**
	 * Runs the same header search as openEntry, but directly on the in-memory array. Once the
	 * search stops, offset points just past the matched header.
	 */
	public static final synchronized byte[] readBytes(int type) {
		try {
			if (resourceData != null) {
				int count = resourceData[0] & 255;
				int i = 0;
				int type2, flag2, offset2, size2;
				int offset = 1;
				do {
					type2 = resourceData[offset] & 255;
					flag2 = resourceData[offset + 1] & 255;
					offset2 = (resourceData[offset + 2] & 0xFF) << 24 | (resourceData[offset + 3] & 0xFF) << 16 | (resourceData[offset + 4] & 0xFF) << 8 | resourceData[offset + 5] & 0xFF;
					size2 = (resourceData[offset + 6] & 0xFF) << 24 | (resourceData[offset + 7] & 0xFF) << 16 | (resourceData[offset + 8] & 0xFF) << 8 | resourceData[offset + 9] & 0xFF;
					i++;
					offset += 10;
				} while (i < count && type != type2);
				if (type != type2) return null;
				resourceFlags = flag2;
				byte[] result = new byte[size2];
				System.arraycopy(resourceData, offset + (count - i) * 10 + offset2, result, 0, size2);
				return result;
			}
			// For a missing type, openEntry returns null and the read throws, which the catch
			// turns into null.
			DataInputStream inputStream = (DataInputStream)openEntry(type);
			byte[] result = new byte[resourceSize];
			inputStream.readFully(result);
			inputStream.close();
			return result;
		} catch (Exception e) {
			return null;
		}
	}
	

	public static final int nextRandom(int value) {
		// Linear congruential step.
		seed = seed * 1091289595 + 2542161;
		// Takes bits 16 to 31 of the seed as a fraction of 65536 and scales it. For example,
		// 0x8000 with value 10 gives 32768 * 10 / 65536 = 5, so results lie in [0, value) for a
		// positive value.
		return (int)(((seed >> 16) & 0xFFFF) * (long)value / 65536);
	}

	/**
	 * Registers this as listener so the OK and cancel commands reach handleCommand. initData also
	 * resets every score table here.
	 */
	protected final void createInputForm() {
		nameBox = new TextBox(getString(18), inputName, 12, 0);
		inputOkCommand = new Command(getString(21), Command.OK, 0);
		nameBox.addCommand(inputOkCommand);
		inputCancelCommand = new Command(getString(22), Command.BACK, 0);
		nameBox.addCommand(inputCancelCommand);		
		nameBox.setCommandListener(this);
		initData();
	}
	
	/**
	 * Polls every 250 ms until handleCommand sets inputResult, so it must not run on the thread
	 * that delivers commandAction. It returns true for OK or back (1 or 2) and false for cancel
	 * (3) or an interrupted wait.
	 */
	public final boolean showInputDialog(Alert alert) {
		inputResult = 0;
		nameBox.setString(inputName != null ? inputName : "");
		Display display = Display.getDisplay(this);

		if (alert != null) {
			display.setCurrent(alert, nameBox);
		} else {
			showScreen(nameBox);
		}

		try {
			while (inputResult == 0) {
				Thread.sleep(250);
			}
		} catch (Exception x) {
			return false;
		}
		return (inputResult < 3);
	}

	public final void handleCommand(Command command, Displayable current) {
		if (command == inputBackCommand || command == inputOkCommand) {
			inputName = truncateName(nameBox.getString());
			// A name under 3 characters shows an alert and leaves inputResult at 0, so the dialog
			// keeps waiting.
			if (inputName.length() < 3) {
				showScreen(new Alert(getString(1), getString(23), null, null));
			} else {
				if (command == inputOkCommand) {
					inputResult = 2;
				} else {
					inputResult = 1;
				}
			}
		} else if (command == inputCancelCommand) {
			inputResult = 3;
		} else if (command == exitCommand) {
			try {
				destroyApp(true);
				notifyDestroyed();
			} catch (Exception e) {}
		}
	}

	/**
	 * Later calls only resume the screen. The first call initializes data, creates the screen,
	 * checks the splash, loads screen settings, and then asks about sound while firstStart is
	 * still set.
	 */
	public final void startApp() {
		if (screen != null) {
			screen.showNotify();
		} else {
			init();
			firstStart = true;
			try {
				screen = createScreen();
			} catch (Exception e) {
				notifyDestroyed();
				return;
			}
			// When the splash form is shown, the screen is left without settings loaded or
			// resumed.
			if (!showSplash()) return;
			screen.loadSettings();

			if (firstStart) {
				askSound();
			} else {
				screen.resume();
			}
		}
	}


	/**
	 * An implicit list with options from strings 7 and 8; clearing soundAnswered makes
	 * commandAction treat the next command as the answer.
	 */
	private void askSound() {
		soundList = new List(getString(45), Choice.IMPLICIT, new String[] { getString(7), getString(8) }, null);
		soundList.setCommandListener(this);
		soundAnswered = false;
		display.setCurrent(soundList);
	}
		

	public final void commandAction(Command command, Displayable current) {
		// Runs for every command first, so name-entry and exit commands are still handled while
		// the sound question is pending.
		handleCommand(command, current);

		// The first command after askSound is taken as the answer to "Sound?". Yes ensures
		// setting 0 or 1 is on; No clears both.
		if (!soundAnswered) {
			soundAnswered = true;
			boolean soundOn = soundList.isSelected(0);
			soundList = null;

			boolean[] settings = screen.getSettings();
			if (soundOn) {
				if (!settings[0] && !settings[1]) {
					settings[0] = true;
				}
			} else {
				settings[0] = false;
				settings[1] = false;
			}

			screen.applySettings(settings);
			screen.resume();
		}
	}


	public final void pauseApp() {
		screen.hideNotify();
		notifyPaused();
	}

	/**
	 * Stops the running phase before saving settings and stopping playback, then ends the MIDlet.
	 */
	public final void destroyApp(boolean unconditional) {
		screen.stopCurrentPhase();
		screen.saveSettings();
		screen.stopPlayback();
		notifyDestroyed();
	}

	/**
	 * Does nothing until the screen exists.
	 */
	public final void showScreen(Displayable displayable) {
		if (screen != null) {
			screen.showDisplayable(displayable);
		}
	}

//------------------------------------------------------------------------
	static final int LEVEL_COUNT = 6;
	public static final int ENTRIES_MAX = 5;

	/**
	 * Allocates 6 level tables of 5 entries each; lastName is not reset here.
	 */
	public final void initData() {
		inputName = "";
		names = new String[ENTRIES_MAX];
		scores = new int[ENTRIES_MAX];
		levelCounts = new int[LEVEL_COUNT];
		entryNames = new String[LEVEL_COUNT][ENTRIES_MAX];
		entryStages = new int[LEVEL_COUNT][ENTRIES_MAX];
		entryScores = new int[LEVEL_COUNT][ENTRIES_MAX];
		entryCount = 0;
	}

	/**
	 * Record layout per level: a count byte followed by that many (name, stage, score) tuples, then
	 * the last entered name. A read error leaves whatever was read so far.
	 */
	public final void loadData(DataInputStream stream) {
		try {
			if (stream != null) {
				for (int i = 0; i < levelCounts.length; i++) {
					levelCounts[i] = stream.readByte();
					for (int j = 0; j < levelCounts[i]; j++) {
						entryNames[i][j] = stream.readUTF();
						entryStages[i][j] = stream.readInt();
						entryScores[i][j] = stream.readInt();
					}
				}
				lastName = stream.readUTF();
			}
		} catch (Exception e) {}
	}

	/**
	 * Writes the same layout loadData reads, so both must change together. A null lastName makes
	 * writeUTF throw, and the catch then skips the whole save.
	 */
	public final void saveData() {
		try {
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(byteBuffer);
			for (int i = 0; i < levelCounts.length; i++) {
				os.writeByte(levelCounts[i]);
				for (int j = 0; j < levelCounts[i]; j++) {
					os.writeUTF(entryNames[i][j]);
					os.writeInt(entryStages[i][j]);
					os.writeInt(entryScores[i][j]);
				}
			}
			os.writeUTF(lastName);
			saveScoreBytes(byteBuffer.toByteArray());
		} catch (Exception e) {}
	}
	
	/**
	 * Uses GameView.hud.subIndex as the level. It returns 3 whenever scores are enabled and score
	 * is non-zero, whether or not an entry was added, and 1 otherwise.
	 */
	public final int checkLevel(int score) {
		if (enabled && score != 0) {
			if (addEntry(GameView.hud.subIndex, score)) saveData();
			return 3;
		}
		return 1;
	}

	// returns true if the entry was added to the table
	public final boolean addEntry(int level, int score) {
		int i;
		// Finds the first slot whose stored score is below score, keeping the table in descending
		// order. Equal values stay ahead of the new one.
		for (i = 0; i < levelCounts[level]; i++) {
			if (score <= entryScores[level][i]) continue;
			break;
		}
		// The table is full and the score ranks below all ENTRIES_MAX entries.
		if (i == ENTRIES_MAX) return false;

		// Pre-fills the dialog with the last name entered.
		inputName = lastName;
		if (!showInputDialog(null)) return false;
		lastName = inputName;

		// When the table is full the count stays at ENTRIES_MAX and the shift drops the last entry.
		if (levelCounts[level] < ENTRIES_MAX) levelCounts[level]++;
		// For example, with count 3 and i = 1, the count becomes 4, entries 2 and 1 move down to 3
		// and 2, and slot 1 takes the new entry.
		for (int j = levelCounts[level] - 1; j > i; j--) {
			entryNames[level][j] = entryNames[level][j - 1];
			entryStages[level][j] = entryStages[level][j - 1];
			entryScores[level][j] = entryScores[level][j - 1];
		}
		entryNames[level][i] = inputName;
		// The stage comes from GameView's shared static value at the time of entry.
		entryStages[level][i] = GameView.stage;
		entryScores[level][i] = score;
		return true;
	}

//------------------------------------------------------------------------

	public final GameView createScreen() throws IOException {
		return new GameView(this);
	}
	
	static {
		// Seeds nextRandom from the clock when the class loads, before any instance exists.
		System.gc();
		seed = System.currentTimeMillis();
	}
}

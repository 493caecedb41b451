/*
 * Runs a MIDlet that shows localized texts from a packed ini resource, reads binary assets from a
 * packed data file, keeps a key/value table and a three-mode, five-entry score table in record
 * stores, and applies a usage time limit before starting. Startup goes through initStorage:
 * canStart runs the time-limit check and inspects the result of its write, then the store names
 * are set and loadData fills the key/value table and the score tables. Texts pass through a ring
 * cache that loads a whole block of ids per miss. A new score goes through addScore, which blocks
 * on a name dialog answered by commandAction, and saveTables then writes the tables back.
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
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HighScoreMidlet extends MIDlet implements CommandListener {

    /**
     * Name typed in the name dialog, already shortened by shortenText; also holds the previous
     * name while the dialog is shown.
     */
    public String playerName;
    public int listedCount;
    /**
     * Five-slot arrays; they stay null until resetState runs, and initStorage uses that null to
     * load data only once.
     */
    public String[] names;
    public int[] scores;
    private String scoreStoreName;
    private String dataStoreName;
    private String flagStoreName;
    protected Display display;
    /**
     * Outcome of the latest writeStore call; canStart reads it right after isExpired has written
     * its timestamp store.
     */
    boolean saveFailed;
    protected Command exitCommand;
    /**
     * Key/value table with String keys and byte[] values, persisted as a whole by saveRecords.
     */
    private Hashtable records = new Hashtable();
    public boolean soundOn;
    public boolean vibrationOn;
    public boolean musicOn;

    /**
     * Turns newlines into spaces and keeps at most 12 chars, so "Ann\nLee" becomes "Ann Lee"; the
     * text must not be null.
     */
    public final String shortenText(String text) {
        String result;
        if ((result = text.replace('\n', ' ')).length() > 12) {
            result = result.substring(0, 12);
        }
        return result;
    }

    /**
     * Builds a resource path from an id in upper-case hex, e.g. 255 with "png" gives "/_FF.png".
     */
    public static final String resourcePath(int id, String ext) {
        return new StringBuffer().append("/_").append(Integer.toHexString(id).toUpperCase()).append(".").append(ext).toString();
    }
    String iniPath;
    String locale;
    int cacheSize;
    int blockSize;
    /**
     * Ring cache of texts; cachedKeys holds the text id of each slot, or -1 while the slot is
     * empty.
     */
    String[] cachedTexts;
    short[] cachedKeys;
    int cachedCount;
    /**
     * Next slot to write; it wraps to 0, so once the cache is full the oldest texts are
     * overwritten first.
     */
    int cacheHead;
    static String dataPath;
    static int resourceSize;
    static int resourceFlag;
    static byte[] dataBlob;
    static long randomSeed;

    /**
     * Returns the path unchanged when the resource can be opened, otherwise null, so callers can
     * chain lookups.
     */
    final String resourceExists(String path) {
        if (getClass().getResourceAsStream(path) != null) {
            return path;
        }
        return null;
    }

    /**
     * Tries the full lower-cased locale, then its first two letters, then a plain "/sr.ini"; e.g.
     * "en-US" tries "/sr_en-us.ini", then "/sr_en.ini". If none exists iniPath stays null, and the
     * next loadCachedText call repeats the cache setup and this search.
     */
    final void chooseIniPath() {
        String path;
        pathFound:
        {
            if ((locale = System.getProperty("microedition.locale")) == null) {
                locale = "";
            }

            locale = locale.toLowerCase();
            path = resourceExists(new StringBuffer().append("/sr_").append(locale).append(".ini").toString());
            iniPath = path;
            if (path != null) {
                break pathFound;
            }

            if (locale.length() > 2) {
                iniPath = path = resourceExists(new StringBuffer().append("/sr_").append(locale.substring(0, 2)).append(".ini").toString());
                if (path != null) {
                    break pathFound;
                }
            }

            path = resourceExists("/sr.ini");
            iniPath = path;
            if (path != null) {
                break pathFound;
            }

        }
    }

    /**
     * Resets the cache to empty; blockSize is how many consecutive ids one miss loads, so it
     * should not exceed cacheSize.
     */
    public final void initCache(int cacheSize, int blockSize) {
        this.cacheSize = cacheSize;
        this.blockSize = blockSize;
        cachedTexts = new String[cacheSize];
        cachedKeys = new short[cacheSize];

        for (int i = 0; i < cachedKeys.length;) {
            cachedKeys[i] = -1;
            ++i;
        }

        cacheHead = 0;
        cachedCount = 0;
    }

    /**
     * Looks the id up in the ring cache first; on a miss it reads the matching locale section of
     * the ini file and caches every text whose id falls in the same block. Returns null when the
     * id is absent or reading fails.
     */
    public final String loadCachedText(int requestedId) {
        DataInputStream input;
        if (iniPath == null) {
            initCache(50, 25);
            chooseIniPath();
        }

        int cacheIndex;
        // The scan starts with the most recently loaded block, about blockSize slots behind the
        // head, and checks at most cachedCount slots, wrapping at the end of the array.
        if (cachedCount == cacheSize) {
            cacheIndex = (cacheHead + cacheSize - blockSize) % cacheSize;
        } else {
            cacheIndex = Math.max(0, cacheHead - blockSize);
        }

        for (int i = 0; i < cachedCount; ++i) {
            if (cachedKeys[cacheIndex] == requestedId) {
                return cachedTexts[cacheIndex];
            }

            ++cacheIndex;
            if (cacheIndex >= cacheSize) {
                cacheIndex = 0;
            }
        }

        try {
            input = new DataInputStream(getClass().getResourceAsStream(iniPath));
            // Opening the stream happens inside the try, so a null iniPath or a missing resource
            // ends in the catch and the method returns null.
            int localeCount = input.readInt();
            int bytesRead = 4;
            int localeIndex = 0;
            String localeName;
            int sectionOffset;

            // header lists locale prefixes with section offsets; the last one is the fallback
            do {
                localeName = input.readUTF();
                sectionOffset = input.readInt();
                // Counts the bytes readUTF consumed: a 2-byte length plus the name, taking one
                // byte per char, which matches only ASCII names; the extra 4 is the offset int.
                bytesRead += 4 + localeName.length() + 2;
            } while (++localeIndex < localeCount && !locale.startsWith(localeName));

            // sectionOffset counts from the start of the file, so only the bytes not yet read are
            // skipped.
            input.skip(sectionOffset - bytesRead);
            int textCount = input.readInt();
            input.readInt();
            // Rounds down to the block boundary, e.g. id 98 with blockSize 25 gives ids 75 to 99.
            int blockStart = requestedId / blockSize * blockSize;
            int blockEnd = blockStart + blockSize - 1;
            int textIndex = 0;
            int foundIndex = -1;

            // cache the whole block of texts that contains the requested id
            for (; textIndex < textCount; ++textIndex) {
                int textId = input.readInt();
                // Texts in a section must be sorted by id, because reading stops at the first id
                // past the block.
                if (textId > blockEnd) {
                    break;
                }

                String text = input.readUTF();
                if (textId >= blockStart) {
                    cachedTexts[cacheHead] = text;
                    cachedKeys[cacheHead] = (short) textId;
                    if (textId == requestedId) {
                        foundIndex = cacheHead;
                    }

                    ++cacheHead;
                    if (cachedCount < cacheSize) {
                        ++cachedCount;
                    }

                    if (cacheHead == cacheSize) {
                        cacheHead = 0;
                    }
                }
            }

            input.close();
            if (foundIndex != -1) {
                return cachedTexts[foundIndex];
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Returns false without touching storage when canStart refuses to start; loadData runs only on
     * the first successful call.
     */
    public final boolean initStorage() {
        if (!canStart()) {
            return false;
        }

        // Loads the packed data file into memory before any readBytes or openEntry call.
        setDataPath("/res.raw");
        scoreStoreName = "RSHS7";
        dataStoreName = "RSAD8";
        flagStoreName = "RSAD9";
        if (names == null) {
            loadData();
        }

        return true;
    }

    public final void putText(String key, String value, boolean save) {
        // A null value removes the key, and with save set the whole table is written right away.
        putEntry(key, value == null ? null : value.getBytes(), save);
    }

    public final String getText(String key) {
        byte[] data;
        if ((data = (byte[]) records.get(key)) == null) {
            return null;
        }
        return new String(data);
    }

    public final void putRecord(int id, byte[] data, boolean save) {
        // Numeric ids share the text table under keys with an underscore prefix, e.g. id 7 is
        // stored as "_7".
        putEntry(new StringBuffer().append("_").append(id).toString(), data, save);
    }

    private void putEntry(String key, byte[] data, boolean save) {
        if (data == null) {
            records.remove(key);
        } else {
            records.put(key, data);
        }

        if (save) {
            saveRecords();
        }

    }

    public final byte[] getRecord(int id) {
        return (byte[]) records.get(new StringBuffer().append("_").append(id).toString());
    }

    /**
     * Returns the first record of the store, or null when the store is missing, empty or fails to
     * open; names are cut to 32 chars, the record store name limit.
     */
    public final byte[] readStore(String storeName) {
        if (storeName.length() > 32) {
            storeName = storeName.substring(0, 32);
        }

        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            RecordEnumeration entries;
            if ((entries = store.enumerateRecords(null, null, false)).hasNextElement()) {
                byte[] data = entries.nextRecord();
                store.closeRecordStore();
                return data;
            }

            store.closeRecordStore();
        } catch (Exception ignored) {
        }

        return null;
    }

    public final DataInputStream openInput(String storeName) {
        byte[] data;
        if ((data = readStore(storeName)) != null) {
            return new DataInputStream(new ByteArrayInputStream(data));
        }
        return null;
    }

    /**
     * buildNameForm must come first: through resetState it allocates the score arrays that
     * loadTables fills.
     */
    protected final void loadData() {
        buildNameForm();
        loadTables(this.openInput(scoreStoreName));

        try {

            // the flag store marks the format where values are stored as byte arrays
            boolean upgraded = this.openInput(flagStoreName) != null;
            DataInputStream reader;
            if ((reader = this.openInput(dataStoreName)) != null) {
                int count = reader.readInt();
                for (int i = 0; i < count; ++i) {
                    String key = reader.readUTF();
                    // In the flagged format each value is a length int plus raw bytes; otherwise
                    // it is a UTF string turned into bytes.
                    if (upgraded) {
                        int len = reader.readInt();
                        byte[] data;
                        reader.readFully(data = new byte[len], 0, len);
                        records.put(key, data);
                    } else {
                        records.put(key, reader.readUTF().getBytes());
                    }
                }
            }

            if (!upgraded) {
                writeStore(flagStoreName, new byte[]{1});
            }
        } catch (Exception ignored) {
        }

    }

    public final void saveMain(byte[] data) {
        writeStore(scoreStoreName, data);
    }

    /**
     * Replaces the store contents with one record holding data; on any failure saveFailed is set
     * and the store is closed if it was opened.
     */
    public final void writeStore(String storeName, byte[] data) {
        RecordStore store = null;
        if (storeName.length() > 32) {
            storeName = storeName.substring(0, 32);
        }

        try {
            // Deleting first means the store usually reopens empty; the failure of a delete on a
            // missing store is ignored.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception ignored) {
        }

        try {
            store = RecordStore.openRecordStore(storeName, true);
            int oldRecordId = -1;
            // If old records are still there, the new one is added before the old one is removed,
            // so the store never becomes empty.
            if (store.getNumRecords() > 0) {
                RecordEnumeration oldRecords;
                oldRecordId = (oldRecords = store.enumerateRecords(null, null, false)).nextRecordId();
                oldRecords.destroy();
            }

            store.addRecord(data, 0, data.length);
            if (oldRecordId != -1) {
                store.deleteRecord(oldRecordId);
            }

            store.closeRecordStore();
            this.saveFailed = false;

        } catch (Exception e) {
            this.saveFailed = true;

            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException ignored1) {
            }
        }

    }

    /**
     * Writes the count, then for each entry its UTF key, length int and bytes, the same layout
     * loadData reads when the flag store exists.
     */
    public final void saveRecords() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream writer;
            (writer = new DataOutputStream(buffer)).writeInt(records.size());
            if (!records.isEmpty()) {
                Enumeration keys = records.keys();
                Enumeration values = records.elements();

                // The keys and values enumerations are read side by side, pairing each key with
                // the value at the same position.
                while (keys.hasMoreElements()) {
                    writer.writeUTF((String) keys.nextElement());
                    byte[] data = (byte[]) values.nextElement();
                    writer.writeInt(data.length);
                    writer.write(data);
                }
            }

            writeStore(dataStoreName, buffer.toByteArray());
        } catch (Exception ignored) {
        }

    }

    /**
     * Returns false when text 98 is missing, true when it is not a number, and otherwise adds the
     * time since the last stored timestamp to a running total kept in the "TS" store. Time between
     * runs counts too, because the stored timestamp comes from the previous call.
     */
    final boolean isExpired() {
        String next;
        if ((next = loadCachedText(98)) == null) {
            return false;
        }

        // allowed usage time in days
        int partCount;
        try {
            partCount = Integer.parseInt(next);
        } catch (Exception e) {
            return true;
        }

        String key = "TS";
        long currentTime = System.currentTimeMillis();
        long lastTime = currentTime;
        // Running total of elapsed milliseconds; it and the last timestamp are stored as two
        // longs.
        long lo = 0L;
        DataInputStream in = this.openInput(key);

        try {
            if (in != null) {
                lastTime = in.readLong();
                lo = in.readLong();
            }
        } catch (Exception ignored) {
            lastTime = currentTime;
        }

        // A clock moved backwards adds nothing here; e.g. with 7 days allowed the limit is 7 *
        // 86400000 = 604800000 ms.
        lo += Math.max(0L, currentTime - lastTime);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {
            DataOutputStream writer;
            (writer = new DataOutputStream(buffer)).writeLong(currentTime);
            writer.writeLong(lo);
        } catch (Exception ignored) {
        }

        this.writeStore(key, buffer.toByteArray());
        // a clock set back also counts as expired
        if (lastTime <= currentTime && lo <= 86400000L * partCount) {
            return false;
        }

        return true;
    }

    /**
     * Sets the display and the exit command that any later message form relies on. Returns false
     * when the time limit is reached or the timestamp write failed, after showing the matching
     * text with an exit command.
     */
    final boolean canStart() {
        String message = null;
        Form messageForm;
        display = Display.getDisplay(this);
        if (this.isExpired()) {
            message = loadCachedText(99);
        } else if (saveFailed) {
            message = loadCachedText(26);
        }

        exitCommand = new Command(loadCachedText(9), 3, 10);
        if (message != null) {
            // A form already on screen is left in place, so repeated calls don't stack message
            // screens.
            if (!(this.display.getCurrent() instanceof Form)) {
                messageForm = new Form(loadCachedText(14));
                Form form;
                (form = messageForm).append(message);
                form.setCommandListener(this);
                messageForm.addCommand(exitCommand);
                display.setCurrent(messageForm);
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Copies a resource byte by byte into a new array; any error, including a missing resource,
     * gives null.
     */
    public static final byte[] readResource(String path) {
        try {
            DataInputStream reader = new DataInputStream(path.getClass().getResourceAsStream(path));
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            int value;
            while ((value = reader.read()) != -1) {
                output.write(value);
            }

            reader.close();
            return output.toByteArray();
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Reads a resource that begins with its payload length as an int and returns exactly that many
     * bytes; gc is requested before the large allocation.
     */
    public static final byte[] readResourceBytes(Object owner, String path) {
        try {
            DataInputStream reader = new DataInputStream(owner.getClass().getResourceAsStream(path));
            int length = reader.readInt();
            System.gc();
            byte[] data = new byte[length];
            reader.readFully(data);
            reader.close();
            return data;
        } catch (Throwable ignored) {
        }

        return null;
    }

    public final int getResourceFlag() {
        return resourceFlag;
    }

    /**
     * Drops the old blob before loading the new one so both are not held at once; if loading fails
     * the blob stays null and openEntry streams from dataPath instead.
     */
    public static final void setDataPath(String path) {
        clearData();
        dataPath = path;
        dataBlob = readResourceBytes(path, path);
    }

    public static final void clearData() {
        dataBlob = null;
        System.gc();
    }

    /**
     * The data file has a count byte, then one 10-byte entry per asset (id byte, flag byte, offset
     * int, size int), then the payloads, with each offset counted from the end of the entry table.
     * Returns a stream placed at the payload and stores its size and flag in the static fields, or
     * null when the id is absent.
     */
    public static final InputStream openEntry(int id) {
        try {
            DataInputStream reader;
            if (dataBlob != null) {
                reader = new DataInputStream(new ByteArrayInputStream(dataBlob));
            } else {
                reader = new DataInputStream(dataPath.getClass().getResourceAsStream(dataPath));
                // Skips the length int that readResourceBytes would otherwise consume, so both
                // paths start at the count byte.
                reader.skip(4L);
            }

            int entryCount = reader.read() & 255;
            int total = 0;

            int flag;
            int entryId;
            int offset;
            int size;
            do {
                entryId = reader.readByte() & 255;
                flag = reader.readByte() & 255;
                offset = reader.readInt();
                size = reader.readInt();
            } while (++total < entryCount && id != entryId);

            if (id != entryId) {
                return null;
            }

            // Skips the remaining table entries and then the payload offset; e.g. with 4 entries
            // and a match on the 2nd, 2 * 10 + offset bytes are skipped.
            reader.skip((entryCount - total) * 10 + offset);
            resourceSize = size;
            resourceFlag = flag;
            return reader;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Packs each group of 4 bytes big-endian into an int, e.g. 00 00 01 02 gives 258; trailing
     * bytes beyond a multiple of 4 are dropped.
     */
    public static final synchronized int[] readIntArray(int id) {
        byte[] blob;
        if ((blob = readBytes(id)) == null) {
            return null;
        }

        int[] values = new int[blob.length / 4];
        int offset = 0;

        for (int index = 0; index < values.length; ++index) {
            values[index] = ((blob[offset] & 255) << 24) | ((blob[offset + 1] & 255) << 16) | ((blob[offset + 2] & 255) << 8) | (blob[offset + 3] & 255);
            offset += 4;
        }

        return values;
    }

    /**
     * Synchronized because both paths pass the found size and flag through shared static fields.
     */
    public static final synchronized byte[] readBytes(int id) {
        try {
            DataInputStream reader;
            if (dataBlob != null) {

                int entryCount = dataBlob[0] & 255;
                int total = 0;
                int offset = 1;

                int flag;
                int entryId;
                int payloadOffset;
                int payloadSize;
                do {
                    entryId = dataBlob[offset] & 255;
                    flag = dataBlob[offset + 1] & 255;
                    payloadOffset = ((dataBlob[offset + 2] & 255) << 24) | (((dataBlob[offset + 3] & 255) << 16) | ((dataBlob[offset + 4] & 255) << 8) | (dataBlob[offset + 5] & 255));
                    payloadSize = ((dataBlob[offset + 6] & 255) << 24) | ((dataBlob[offset + 7] & 255) << 16) | ((dataBlob[offset + 8] & 255) << 8) | (dataBlob[offset + 9] & 255);
                    ++total;
                    offset += 10;
                } while (total < entryCount && id != entryId);

                if (id != entryId) {
                    return null;
                }

                resourceFlag = flag;
                byte[] payload = new byte[payloadSize];
                // offset already points past the matched entry; e.g. 3 entries with a match on the
                // first gives 11 + 20 = 31, the end of the table, and then payloadOffset is added.
                System.arraycopy(dataBlob, offset + ((entryCount - total) * 10 + payloadOffset), payload, 0, payloadSize);
                return payload;
            } else {
                reader = (DataInputStream) openEntry(id);
                byte[] payload = new byte[resourceSize];

                reader.readFully(payload);
                reader.close();
                return payload;
            }
        } catch (Exception ignored) {
            return null;
        }
    }

    public static final void setRandomSeed(long seed) {
        randomSeed = seed;
    }

    /**
     * Returns a value from 0 to bound - 1 for a positive bound, scaling 16 bits of the updated
     * seed; e.g. those bits at 32768 with bound 10 give 5.
     */
    public static final int nextRandom(int bound) {
        randomSeed = randomSeed * 1091289595L + 2542161L & -1L;
        return (int) (((randomSeed >> 16) & 65535L) * bound / 65536L);
    }
    TextBox nameBox;
    /**
     * Set by commandAction and polled by promptName on another thread; 0 means no answer yet.
     */
    private volatile int dialogResult;
    GameScreen mainScreen;
    /**
     * Score tables for three play modes with five slots each, indexed by GameScreen.playMode.
     */
    static int[] entryCounts;
    static String[][] entryNames;
    static int[][] entryScores;
    /**
     * -1 until resetState runs; addScore sets 0 while a score is pending, 2 when it is dropped,
     * and saveTables sets 1 after a save.
     */
    static int saveState;
    String savedName;
    static {
        System.gc();
        randomSeed = System.currentTimeMillis();
        saveState = -1;
    }
    public Command okCommand;
    public Command saveCommand;
    public Command cancelCommand;

    /**
     * The text box accepts at most 12 chars, matching shortenText; resetState at the end clears
     * the name and all score tables.
     */
    final void buildNameForm() {
        nameBox = new TextBox(loadCachedText(18), playerName, 12, 0);
        okCommand = new Command(loadCachedText(21), Command.OK, 0);
        nameBox.addCommand(okCommand);
        cancelCommand = new Command(loadCachedText(22), Command.BACK, 0);
        nameBox.addCommand(cancelCommand);
        nameBox.setCommandListener(this);
        resetState();
    }

    /**
     * Blocks the calling thread, polling every 250 ms until a command sets dialogResult, so it
     * must not run on the thread that delivers commands. Returns true for OK or save, false for
     * cancel or an interrupted wait.
     */
    public final boolean promptName(Alert prompt) {
        dialogResult = 0;
        nameBox.setString(playerName != null ? playerName : "");

        Display display = Display.getDisplay(this);
        if (prompt != null) {
            display.setCurrent(prompt, nameBox);
        } else {
            showScreen(nameBox);
        }

        // wait until a command sets the result
        try {
            while (dialogResult == 0) {
                Thread.sleep(250L);
            }
        } catch (Exception ignored) {
            return false;
        }

        if (dialogResult < 3) {
            return true;
        }
        return false;
    }

    public final void commandAction(Command command, Displayable sender) {
        if (command == saveCommand || command == okCommand) {
            playerName = shortenText(nameBox.getString());

            // A name shorter than 3 chars shows an alert and leaves dialogResult at 0, so
            // promptName keeps waiting.
            if (playerName.length() < 3) {
                showScreen(new Alert(loadCachedText(1), loadCachedText(23), null, null));
            } else if (command == okCommand) {
                dialogResult = 2;
            } else {
                dialogResult = 1;
            }
        } else if (command == cancelCommand) {
            dialogResult = 3;
        } else if (command == exitCommand) {
            try {
                destroyApp(true);
                notifyDestroyed();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The first call builds and starts the game screen; later calls only resume it. If building
     * fails, mainScreen stays null and the next call tries again.
     */
    public final void startApp() {
        if (mainScreen != null) {
            mainScreen.showNotify();
        } else {
            try {
                mainScreen = createMainScreen();
            } catch (Exception ignored) {
                return;
            }

            mainScreen.startGame();
        }
    }

    public final void pauseApp() {
        if (mainScreen != null) {
            mainScreen.hideNotify();
        }

        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        if (mainScreen != null) {
            mainScreen.stopGame();
        }
        notifyDestroyed();
    }

    /**
     * Does nothing until the main screen exists, since screens are shown through it.
     */
    public final void showScreen(Displayable screen) {
        if (mainScreen != null) {
            mainScreen.showDisplayable(screen);
        }
    }

    public final void resetState() {
        playerName = "";
        names = new String[5];
        scores = new int[5];
        entryCounts = new int[]{0, 0, 0};
        entryNames = new String[3][5];
        entryScores = new int[3][5];
        listedCount = 0;
        saveState = 2;
    }

    /**
     * Reads, for each of the three modes, a count byte and that many name/score pairs, then the
     * last name used; a null reader or a read error leaves the tables as they are.
     */
    public final void loadTables(DataInputStream reader) {
        try {

            if (reader != null) {
                for (int i = 0; i < entryCounts.length; ++i) {
                    entryCounts[i] = reader.readByte();
                    for (int j = 0; j < entryCounts[i]; ++j) {
                        entryNames[i][j] = reader.readUTF();
                        entryScores[i][j] = reader.readInt();
                    }
                }
                savedName = reader.readUTF();

            }

        } catch (Exception ignored) {
        }

    }

    /**
     * Writes the same layout loadTables reads; on failure saveState keeps its previous value.
     */
    public final void saveTables() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            DataOutputStream writer = new DataOutputStream(buffer);
            for (int i = 0; i < entryCounts.length; ++i) {
                writer.writeByte(entryCounts[i]);
                for (int j = 0; j < entryCounts[i]; ++j) {
                    writer.writeUTF(entryNames[i][j]);
                    writer.writeInt(entryScores[i][j]);
                }
            }
            writer.writeUTF(savedName);
            saveMain(buffer.toByteArray());
            saveState = 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int submitScore(int score) {
        // A zero score is not recorded; the return values 1 and 3 tell the caller which case
        // happened.
        if (score == 0) {
            return 1;
        } else {
            if (addScore(GameScreen.playMode, score)) {
                saveTables();
            }
            return 3;
        }
    }

    /**
     * Finds the first slot whose score is lower than the new one, so ties rank below older
     * entries; e.g. scores 900, 500, 300 and a new 500 give slot 2. A full table with no lower
     * score, or a cancelled name dialog, drops the score.
     */
    public final boolean addScore(int playMode, int score) {
        saveState = 0;

        int insertIndex;
        for (insertIndex = 0; insertIndex < entryCounts[playMode] && score <= entryScores[playMode][insertIndex]; ++insertIndex) {
        }

        if (insertIndex == 5) {
            saveState = 2;
            return false;
        } else {
            this.playerName = savedName;
            if (!this.promptName(null)) {
                saveState = 2;
                return false;
            } else {
                savedName = this.playerName;
                // In a full table the count stays at 5 and the shift overwrites the last entry,
                // which drops the lowest score.
                if (entryCounts[playMode] < 5) {
                    ++entryCounts[playMode];
                }

                for (int i = entryCounts[playMode] - 1; i > insertIndex; --i) {
                    entryNames[playMode][i] = entryNames[playMode][i - 1];
                    entryScores[playMode][i] = entryScores[playMode][i - 1];
                }

                entryNames[playMode][insertIndex] = playerName;
                entryScores[playMode][insertIndex] = score;
                return true;
            }
        }
    }

    public final GameScreen createMainScreen() throws IOException {
        return new GameScreen(this);
    }
}

/*
 * Loads numbered and named resources from the jar, where each resource starts with a 4-byte
 * big-endian length before its payload, and turns them into byte arrays, images, input streams and
 * cached MIDI players for ids 101 to 114. Big-endian values are read and written through static
 * cursor fields, which loadPatchedImage, loadRecords and saveRecords share, so only one such parse
 * can run at a time. Settings and other byte records are kept in memory and saved as one record of
 * the record store "r". The constructor must run before any loader, because the loaders and the
 * player listener both use instance.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class AppResources
    implements PlayerListener {

    /**
     * Set by the constructor; used to look up resources and registered as the listener of every
     * created player.
     */
    public static AppResources instance;
    public static MIDlet midlet;
    /**
     * Used by resetState and by setMusicPaused, which reads its mode.
     */
    public static GameScreen gameState;
    public static Display display;
    /**
     * Nesting depth of acquireLock calls; garbage collection runs only when the depth goes from 0
     * to 1.
     */
    private static int busyCount;
    /**
     * Null until loadRecords first runs, and an empty array if the store could not be read.
     */
    private static byte[][] records;
    /**
     * Sound flag, vibration flag and third flag, copied into settings when record 0 is missing or
     * not exactly three bytes long.
     */
    private static final byte[] defaultSettings = {
            1, 1, -1
        };
    public static byte[] settings;
    /**
     * Id of the track last started, or -1; playerUpdate sets it back to -1 when that player ends
     * or stops.
     */
    private static int currentMusic = -1;
    /**
     * Track to resume when setMusicPaused(false) is called; -1 when there is none.
     */
    private static int pausedMusic = -1;
    private static Player currentPlayer;
    /**
     * Indexed by id - 101, so the 14 slots cover ids 101 to 114; it stays null until initPlayers
     * runs, and getPlayer needs that first.
     */
    private static Player[] players;
    /**
     * The write position in the array is writeBase + writePos.
     */
    public static byte[] writeBuf;
    public static int writeBase;
    public static int writePos;
    /**
     * readLimit counts from readBase, like readPos, so atReadEnd can compare the two directly.
     */
    public static byte[] readBuf;
    public static int readBase;
    public static int readPos;
    public static int readLimit;
    /**
     * Set by loadResourceBytes to 0 and the full array length, and read right after by
     * setReadResource and createPlayer.
     */
    public static int resourceOffset;
    public static int resourceLength;

    public AppResources(MIDlet midlet) {
        instance = this;
        AppResources.midlet = midlet;
    }

    /**
     * Drops one busyCount level, so it expects an earlier acquireLock.
     */
    public static void resetState()
    {
        gameState.clearState();
        gameState.onPause();
        releaseLock();
    }

    private static void setWriteBuffer(byte data[]) {
        writeBuf = data;
        writeBase = 0;
        writePos = 0;
    }

    /**
     * Collects garbage first, which gives the new buffer the most free memory before it is
     * allocated.
     */
    private static void allocWriteBuffer(int i) {
        System.gc();
        setWriteBuffer(new byte[i]);
    }

    private static void clearWriteBuffer() {
        writeBuf = null;
    }

    private static void setReadBuffer(byte data[]) {
        readBuf = data;
        readBase = 0;
        readPos = 0;
        readLimit = 0;
        if(readBuf != null) {
            readLimit = readBuf.length;
        }
    }

    /**
     * The limit is the number of bytes left after the base; for example a 100-byte array at base
     * 20 gives readLimit 80.
     */
    public static void setReadBufferAt(byte data[], int i) {
        readBuf = data;
        readBase = i;
        readPos = 0;
        readLimit = 0;
        if(readBuf != null) {
            readLimit = readBuf.length - readBase;
        }
    }

    /**
     * j is a byte count from base i, not an end index.
     */
    private static void setReadBufferRange(byte data[], int i, int j) {
        readBuf = data;
        readBase = i;
        readPos = 0;
        readLimit = j;
    }

    public static void setReadResource(int i) {
        setReadBufferRange(loadResourceBytes(i), resourceOffset, resourceLength);
    }

    public static void clearReadBuffer() {
        readBuf = null;
    }

    // Writes the low byte just before writePos and returns the remaining high bits (big-endian writes).
    private static int putByteBackward(int i) {
        writeBuf[writeBase + --writePos] = (byte)(i & 0xff);
        return i >> 8;
    }

    /**
     * Moving forward before the backward put and again after it leaves writePos one past the
     * written byte.
     */
    private static void writeByte(byte value) {
        writePos++;
        putByteBackward(value);
        writePos++;
    }

    /**
     * From position p the low byte goes to p+1 and the high byte to p, so 0x1234 is stored as
     * 0x12, 0x34 and writePos ends at p+2.
     */
    private static void writeShort(short value) {
        writePos += 2;
        putByteBackward(putByteBackward(value));
        writePos += 2;
    }

    private static void writeBytesRange(byte data[], int i, int j) {
        System.arraycopy(data, i, writeBuf, writeBase + writePos, j);
        writePos += j;
    }

    private static void writeArray(byte data[]) {
        writeBytesRange(data, 0, data.length);
    }

    private static void skipRead(int i) {
        readPos += i;
    }

    /**
     * Shifts the running value up 8 bits and adds the next unsigned byte; reading 0x12 then 0x34
     * gives 0x1234.
     */
    private static int readChunk(int i) {
        return (i << 8) + (readBuf[readBase + readPos++] & 0xff);
    }

    public static byte readByte() {
        // The cast back to byte brings back the sign that the unsigned read dropped.
        return (byte) readChunk(0);
    }

    public static short readShort() {
        return (short) readChunk(readChunk(0));
    }

    public static int readInt() {
        // Four chained reads build a big-endian int, with the first byte ending up as the highest.
        return readChunk(readChunk(readChunk(readChunk(0))));
    }

    private static void readBytesRange(byte data[], int i, int j) {
        System.arraycopy(readBuf, readBase + readPos, data, i, j);
        readPos += j;
    }

    public static void readBytes(byte data[]) {
        readBytesRange(data, 0, data.length);
    }

    private static boolean atReadEnd() {
        if(readPos >= readLimit) {
            return true;
        }
        return false;
    }

    private static byte[] loadResource(String s) {
        return loadResourceRange(s, 0, -1);
    }

    /**
     * With j == -1 the whole payload is read, sized by the length header; otherwise the header and
     * i further bytes are skipped and j bytes are read. An IOException gives null.
     */
    private static byte[] loadResourceRange(String s, int i, int j) {
        byte data[];
        try {
            DataInputStream datainputstream = new DataInputStream(instance.getClass().getResourceAsStream(s));
            if(j == -1) {
                j = datainputstream.readInt();
            } else {
                datainputstream.skip(4L);
                datainputstream.skip(i);
            }
            data = new byte[j];
            datainputstream.readFully(data);
            datainputstream.close();
        }
        catch(IOException ioexception) {
            data = null;
        }
        return data;
    }

    /**
     * Each call must be matched by releaseLock; nested callers such as createPlayer, which calls
     * loadResourceBytes, trigger garbage collection only once.
     */
    public static void acquireLock() {
        if(busyCount++ == 0) {
            System.gc();
        }
    }

    public static void releaseLock() {
        busyCount--;
    }

    /**
     * The resource name is "/" plus the id, so id 7 opens "/7". The offset and length fields
     * describe the whole array.
     */
    private static byte[] loadResourceBytes(int i) {
        acquireLock();
        byte data[] = loadResource(new StringBuffer().append("/").append(i).toString());
        resourceOffset = 0;
        resourceLength = data.length;
        releaseLock();
        return data;
    }

    /**
     * The 4-byte length header is skipped, so the stream starts at the payload; the caller must
     * close it, and an IOException during the skip gives null.
     */
    public static InputStream openResourceStream(int i) {
        InputStream inputstream = instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(i).toString());
        try {
            inputstream.skip(4L);
        }
        catch(IOException ioexception) {
            inputstream = null;
        }
        return inputstream;
    }

    public static InputStream openNamedStream(String s) {
        InputStream inputstream = instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(s).toString());
        try {
            inputstream.skip(4L);
        }
        catch(IOException ioexception) {
            inputstream = null;
        }
        return inputstream;
    }

    /**
     * Same loading as loadResourceBytes, but resourceOffset and resourceLength are left as they
     * are.
     */
    private static byte[] loadBytes(int i) {
        acquireLock();
        byte data[] = loadResource(new StringBuffer().append("/").append(i).toString());
        releaseLock();
        return data;
    }

    /**
     * Any exception, including a null stream, returns a null image.
     */
    public static Image loadImage(int i) {
        Image image = null;
        try {
            InputStream inputstream;
            image = Image.createImage(inputstream = openResourceStream(i));
            inputstream.close();
        }
        catch(Exception exception) { }
        return image;
    }

    // Replaces the PNG's PLTE chunk with the palette resource paletteId when the sizes match.
    public static Image loadPatchedImage(int imageId, int paletteId) {
        // A negative paletteId skips patching and loads the image unchanged.
        if(paletteId >= 0) {
            byte data[] = loadBytes(imageId);
            byte patch[] = loadBytes(paletteId);
            int paletteAt = 0;
            int paletteSize = 0;
            setReadBuffer(data);
            // Steps past the 8-byte PNG signature to the first chunk.
            skipRead(8);
            do {
                if(atReadEnd()) {
                    break;
                }
                // Adding 4 lets the skip after the type field also pass the CRC; a 13-byte chunk
                // is skipped as 17 bytes.
                int chunkSize = readInt() + 4;
                if(readInt() == 0x504C5445) {
                    // Absolute offset of the PLTE data; paletteSize includes the CRC, so the patch
                    // must hold the palette plus 4 CRC bytes, e.g. 16 colours need 48 + 4 = 52
                    // bytes.
                    paletteAt = readBase + readPos;
                    paletteSize = chunkSize;
                    break;
                }
                skipRead(chunkSize);
            } while(true);
            clearReadBuffer();
            // If no palette chunk was found, paletteSize stays 0, so a non-empty patch falls back
            // to the unpatched image.
            if(paletteSize == patch.length) {
                System.arraycopy(patch, 0, data, paletteAt, paletteSize);
                return Image.createImage(data, 0, data.length);
            }
        }
        return loadImage(imageId);
    }

    /**
     * The stored layout is one count byte followed, for each record, by a big-endian short length
     * and its bytes. It is parsed once and then served from the cache, and any failure leaves an
     * empty list.
     */
    private static void loadRecords() {
        if(records != null) {
            return;
        }
        try {
            RecordStore recordstore = RecordStore.openRecordStore("r", false);
            setReadBuffer(recordstore.getRecord(1));
            recordstore.closeRecordStore();
            records = new byte[readByte()][];
            for(int i = 0; i < records.length; i++) {
                records[i] = new byte[readShort()];
                readBytes(records[i]);
            }

            clearReadBuffer();
        }
        catch(Exception exception) {
            records = new byte[0][];
        }
    }

    private static void saveRecords() {
        if(records == null) {
            return;
        }
        // One count byte plus two length bytes per record plus the payloads; records of 3 and 5
        // bytes need 1 + 4 + 8 = 13 bytes.
        int i = 1 + 2 * records.length;
        for(int j = 0; j < records.length; j++) {
            i += records[j].length;
        }

        allocWriteBuffer(i);
        writeByte((byte)records.length);
        for(int k = 0; k < records.length; k++) {
            writeShort((short)records[k].length);
            writeArray(records[k]);
        }

        try {
            RecordStore recordstore = RecordStore.openRecordStore("r", true);
            // The whole list is always held in record 1; it is added the first time and
            // overwritten after that. Store errors are ignored.
            if(recordstore.getNumRecords() == 0) {
                recordstore.addRecord(writeBuf, 0, writeBuf.length);
            } else {
                recordstore.setRecord(1, writeBuf, 0, writeBuf.length);
            }
            recordstore.closeRecordStore();
        }
        catch(Exception exception) {
        }
        clearWriteBuffer();
    }

    /**
     * Copies k bytes of data from offset j, so the caller can reuse its array, and then rewrites
     * the whole store. If the list is too short it grows to i + 1 entries; with 1 record and i =
     * 3, slots 1 and 2 become empty arrays.
     */
    public static void storeRecord(int i, byte data[], int j, int k) {
        System.gc();
        loadRecords();
        if(i >= records.length) {
            byte grown[][] = new byte[i + 1][];
            for(int l = 0; l < i; l++) {
                grown[l] = l < records.length ? records[l] : new byte[0];
            }

            records = grown;
        }
        records[i] = new byte[k];
        System.arraycopy(data, j, records[i], 0, k);
        saveRecords();
    }

    /**
     * Returns the cached array itself, so changes made to it by the caller change the cache; an
     * index past the end gives null.
     */
    public static byte[] getRecord(int i) {
        loadRecords();
        if(i < records.length) {
            return records[i];
        } else {
            return null;
        }
    }

    /**
     * Copies the defaults instead of sharing them, so the setters never change defaultSettings.
     */
    private static byte[] getSettings() {
        if(null == settings) {
            settings = getRecord(0);
            if(null == settings || settings.length != defaultSettings.length) {
                settings = new byte[defaultSettings.length];
                System.arraycopy(defaultSettings, 0, settings, 0, defaultSettings.length);
            }
        }
        return settings;
    }

    /**
     * Only the current player is handled; rewinding it means the next start plays from the
     * beginning, and clearing currentMusic lets the same id be started again.
     */
    public final void playerUpdate(Player player, String s, Object obj) {
        if(player == currentPlayer && (s == PlayerListener.END_OF_MEDIA || s == PlayerListener.STOPPED)) {
            try {
                currentPlayer.setMediaTime(0L);
            }
            catch(MediaException mediaexception) {
            }
            currentMusic = -1;
        }
    }

    /**
     * The whole resource is handed to the player as MIDI; any failure returns null.
     */
    private static Player createPlayer(int i) {
        Player player = null;
        acquireLock();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(loadResourceBytes(i), resourceOffset, resourceLength), "audio/midi");
            player.addPlayerListener(instance);
        }
        catch(Exception exception) {
            player = null;
        }
        releaseLock();
        return player;
    }

    /**
     * A failed creation leaves the slot null, so the next call tries again.
     */
    private static Player getPlayer(int i) {
        Player player;
        if((player = players[i - 101]) == null) {
            player = createPlayer(i);
            players[i - 101] = player;
        }
        return player;
    }

    public static void initPlayers() {
        if(null == players) {
            players = new Player[14];
        }
    }

    /**
     * Progress goes from 0 to 130 in steps of 10; ids 105 and 114 are loaded only when played. A
     * MediaException ends the loop and skips the rest.
     */
    public static void prefetchPlayers(GameScreen s) {
        System.gc();
        try {
            for(int i = 101; i <= 114; i++) {
                s.setProgress((i - 101) * 10);
                if(i == 101 || i == 110 || i == 112 || i == 111 || i == 102 || i == 103 || i == 104 || i == 113 || i == 106 || i == 107 || i == 108 || i == 109) {
                    Player player = getPlayer(i);
                    // Players already prefetched are not prefetched again.
                    if(null != player && player.getState() != Player.PREFETCHED) {
                        player.prefetch();
                    }
                }
            }
        }
        catch(MediaException mediaexception) {
        }
    }

    /**
     * Asking for the track already playing rewinds it instead of starting a new one; ids outside
     * 101 to 114 are ignored, and any error clears the current track and player.
     */
    public static void playMusic(int i) {
        if(getSoundEnabled() == 0) {
            return;
        }
        try {
            if(isPlaying(i)) {
                if(null != currentPlayer) {
                    currentPlayer.setMediaTime(0L);
                }
                return;
            }
            if(i < 101 || i > 114) {
                return;
            }
            currentPlayer = getPlayer(i);
            if(currentPlayer != null) {
                currentMusic = i;
                currentPlayer.start();
            }
            return;
        }
        catch(Throwable t) {
        }
        currentPlayer = null;
        currentMusic = -1;
    }

    /**
     * flag forces the stop even with sound off. The STOPPED event in playerUpdate clears
     * currentMusic; MicroEmulator posts none for stop(), so it is handed on here.
     */
    public static void stopMusic(boolean flag) {
        if(getSoundEnabled() == 0 && !flag) {
            return;
        }
        if(!hasCurrentMusic()) {
            return;
        }
        try {
            currentPlayer.stop();
            instance.playerUpdate(currentPlayer, PlayerListener.STOPPED, null);
            return;
        }
        catch(MediaException mediaexception) {
            return;
        }
    }

    /**
     * Pausing saves only the first track, so repeated pauses keep it, and the stop is forced even
     * with sound off. Resuming replays the saved track, or plays 105 when nothing was saved and
     * mode is 17.
     */
    public static void setMusicPaused(boolean paused) {
        if(paused) {
            if(-1 == pausedMusic) {
                pausedMusic = currentMusic;
                stopMusic(true);
                return;
            }
        } else {
            if(-1 != pausedMusic) {
                playMusic(pausedMusic);
                pausedMusic = -1;
                return;
            }
            if(gameState.mode == 17) {
                playMusic(105);
                pausedMusic = -1;
                return;
            }
        }
    }

    public static boolean isPlaying(int i) {
        if(currentMusic == i) {
            return true;
        }
        return false;
    }

    private static boolean hasCurrentMusic() {
        if(currentMusic != -1) {
            return true;
        }
        return false;
    }

    private static void setSoundEnabled(byte value) {
        byte data[];
        // The stop has to come before the setting changes, because stopMusic(false) returns early
        // once sound reads as off.
        if(value == 0) {
            stopMusic(false);
        }
        (data = getSettings())[0] = value;
        storeRecord(0, data, 0, data.length);
    }

    public static byte getSoundEnabled() {
        return getSettings()[0];
    }

    public static void toggleSound() {
        // Subtracting from 1 flips between 0 and 1.
        setSoundEnabled((byte)(1 - getSoundEnabled()));
    }

    public static void vibrate(int i) {
        if(getVibrationEnabled() != 0) {
            display.vibrate(i);
        }
    }

    private static void refreshVibration() {
        getVibrationEnabled();
    }

    private static void setVibrationEnabled(byte value) {
        byte data[];
        if(value == 0) {
            refreshVibration();
        }
        (data = getSettings())[1] = value;
        storeRecord(0, data, 0, data.length);
    }

    public static byte getVibrationEnabled() {
        return getSettings()[1];
    }

    public static void toggleVibration() {
        setVibrationEnabled((byte)(1 - getVibrationEnabled()));
    }

    public static byte getThirdFlag() {
        // Defaults to -1 when no valid settings record exists.
        return getSettings()[2];
    }

    public static void setThirdFlag(byte value) {
        byte data[];
        (data = getSettings())[2] = value;
        storeRecord(0, data, 0, data.length);
    }

    public static final String[] readStringArray(DataInputStream datainputstream)
    throws IOException {
        // The count comes first as a big-endian short, followed by that many modified-UTF-8
        // strings.
        short count = datainputstream.readShort();
        String strings[] = new String[count];
        for(int i = 0; i < count; i++) {
            strings[i] = datainputstream.readUTF();
        }

        return strings;
    }

    public static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

}

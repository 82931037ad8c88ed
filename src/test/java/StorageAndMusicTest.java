/*
 * Covers the MIDlet's settings and records, all kept as one byte array in record 1 of record store
 * "r", and the MIDI players in AppResources. reload() drops the cached copies so the next call
 * reads the store again, as at a restart. Tests that turn sound or vibration off turn it back on
 * at the end, because the store and settings are shared by every test in the class.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Settings and records in record store "r", and the MIDI players.
 */
class StorageAndMusicTest {

    @BeforeAll
    static void start() throws Exception {
        Emulator.start();
    }

    /**
     * Reads a private static field of AppResources through reflection, so the tests can inspect
     * players without new accessors.
     */
    static Object field(String name) throws Exception {
        Field f = AppResources.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    // Forgets the cached records and settings, as a new start of the MIDlet does.
    static void reload() throws Exception {
        Field f = AppResources.class.getDeclaredField("records");
        f.setAccessible(true);
        f.set(null, null);
        AppResources.settings = null;
    }

    static byte[] stored() throws Exception {
        // The store must already exist; false stops openRecordStore from creating it.
        RecordStore store = RecordStore.openRecordStore("r", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static void waitWhilePlaying(int id) throws InterruptedException {
        // Polls every 50 ms for at most 60 rounds, about three seconds, so a track that never ends
        // cannot hang the test.
        for(int i = 0; i < 60 && AppResources.isPlaying(id); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    void soundAndVibrationOffAreKeptAndReadBackAfterARestart() throws Exception {
        AppResources.toggleSound();
        AppResources.toggleVibration();
        // Entry 0, after the count: its length, then sound, vibration and the third flag.
        assertArrayEquals(new byte[] {0, 3, 0, 0, -1}, Arrays.copyOfRange(stored(), 1, 6));
        // Values read after the reload come from the store, not from the in-memory cache.
        reload();
        assertEquals(0, AppResources.getSoundEnabled());
        assertEquals(0, AppResources.getVibrationEnabled());
        AppResources.toggleSound();
        AppResources.toggleVibration();
        assertEquals(1, AppResources.getSoundEnabled());
    }

    @Test
    void aRecordPastTheEndGrowsTheListWithEmptyEntries() throws Exception {
        // Stores 2 bytes of the array starting at offset 1, which gives {7, 8}.
        AppResources.storeRecord(2, new byte[] {9, 7, 8}, 1, 2);
        assertArrayEquals(new byte[] {7, 8}, AppResources.getRecord(2));
        assertEquals(0, AppResources.getRecord(1).length);
        // Index 1 was filled with an empty entry, but index 3 lies past the end and gives null.
        assertNull(AppResources.getRecord(3));
        reload();
        assertArrayEquals(new byte[] {7, 8}, AppResources.getRecord(2));
        byte[] data = stored();
        assertEquals(3, data[0]);
        // The count byte is 3, and the data ends with entry 1 (a length of 0), entry 2 (a length
        // of 2), then 7 and 8.
        assertArrayEquals(new byte[] {0, 0, 0, 2, 7, 8}, Arrays.copyOfRange(data, data.length - 6, data.length));
    }

    @Test
    void aCorruptRecordLeavesAnEmptyListAndTheDefaultSettings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("r", true);
        if(store.getNumRecords() == 0) {
            // A count of 5 with too few bytes behind it forces a failed read whether or not the
            // store already has a record.
            store.addRecord(new byte[] {5, 0, 9}, 0, 3);
        } else {
            store.setRecord(1, new byte[] {5, 0, 9}, 0, 3);
        }
        store.closeRecordStore();
        reload();
        assertNull(AppResources.getRecord(0));
        assertEquals(1, AppResources.getSoundEnabled());
        // A failed read leaves the defaults: sound on and the third flag at -1.
        assertEquals(-1, AppResources.getThirdFlag());
    }

    @Test
    void aTrackPlaysToItsEndRewindsAndSoundOffStopsTheMusic() throws Exception {
        Player[] players = (Player[]) field("players");
        assertEquals(Player.PREFETCHED, players[0].getState(), "101 prefetched");
        AppResources.playMusic(101);
        assertTrue(AppResources.isPlaying(101));
        waitWhilePlaying(101);
        assertFalse(AppResources.isPlaying(101), "END_OF_MEDIA clears the track");
        // When the track ends, the player is rewound to the start so it can be played again.
        assertEquals(0, ((Player) field("currentPlayer")).getMediaTime());
        AppResources.playMusic(105);
        assertTrue(AppResources.isPlaying(105));
        AppResources.toggleSound();
        assertFalse(AppResources.isPlaying(105));
        // Turning sound off stops the track and leaves its player prefetched, ready to start
        // again.
        assertEquals(Player.PREFETCHED, players[4].getState(), "stopped");
        AppResources.playMusic(105);
        // With sound off, playMusic does not start anything.
        assertFalse(AppResources.isPlaying(105));
        AppResources.toggleSound();
    }
}

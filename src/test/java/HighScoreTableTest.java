/*
 * Reads the HallOfFame record store straight from RMS, and fills a small HighScoreTable to pin
 * down its record layout and where new entries land.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The score table's layout record and its ranking rules, over the emulator's record store. */
public class HighScoreTableTest {
	@Test
	public void theDefaultRecordCarriesTheTableLayout() throws Exception {
		Midlet.fresh();
		RecordStore store = RecordStore.openRecordStore("HallOfFame", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		// DataInputStream must read the fields in the order they were written: two bytes, a
		// boolean, then the default name as UTF.
		assertEquals(1, in.readByte());
		assertEquals(10, in.readByte());
		assertTrue(in.readBoolean());
		assertEquals("aaa", in.readUTF());
	}

	@Test
	public void betterScoresRankHigherAndTiesGoBelow() throws Exception {
		Midlet.fresh();
		HighScoreTable table = new HighScoreTable("Ranks", "aaa", 0, 1, 3, true);
		// A fresh table turns away a score of 0, so a new score has to beat the lowest entry to
		// qualify.
		assertFalse(table.qualifies(0, 0));
		table.insertEntry(0, "b", 50);
		table.insertEntry(0, "c", 50);
		table.insertEntry(0, "d", 70);
		assertEquals("d", table.getName(0, 0));
		assertEquals("b", table.getName(0, 1));
		assertEquals("c", table.getName(0, 2));
		// With 70, 50, 50 the table is full, and 50 only ties its last entry.
		assertFalse(table.qualifies(0, 50));
		// A score that beats nobody is left out.
		table.insertEntry(0, "e", 10);
		assertEquals("c", table.getName(0, 2));
	}
}

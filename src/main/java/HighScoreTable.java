/*
 * Keeps a grid of name and score pairs, one row per category and a fixed number of ranked
 * positions per row, stored as record 1 of a named record store. The constructor loads that
 * record, or writes default entries when the store is empty, cannot be opened or read, or was
 * saved with a different row count, column count or order flag. serialize writes a header of rows,
 * cols and the order flag, then each entry's UTF name and int score in row-major order, which is
 * the layout the constructor reads back. Entries change only in memory until save replaces record
 * 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class HighScoreTable
{
    private int rows, cols;
    private boolean ascending;
    private String[][] names;
    private int[][] scores;
    private String storeName;

    public HighScoreTable(String name, String defname, int defscore, int numrows, int numcols, boolean ascend) throws Exception
    {
        // remember the record store name
        storeName = name;

        RecordStore store = null;

        DataInputStream inbuf = null;
        byte[] storedResultBuf = null;
        boolean reinit = false;

        try
        {
            // open the store, creating it if needed
            store = RecordStore.openRecordStore(name, true);
        }
        catch (Exception ex)
        {
            // A store that cannot be opened is deleted and created again, and reinit makes the
            // code below fill and write default entries.
            RecordStore.deleteRecordStore(name);

            // we should open it again
            store = RecordStore.openRecordStore(name, true);
            reinit = true;
        }

        if(store.getNumRecords() != 0)
        {
            // get record
            storedResultBuf = store.getRecord(1);

            try
            {
                inbuf = new DataInputStream(new ByteArrayInputStream(storedResultBuf));

                byte inbufRow, inbufCol;
                boolean inbufAscending;

                // read sizes of scores array
                inbufRow = inbuf.readByte();
                inbufCol = inbuf.readByte();
                inbufAscending = inbuf.readBoolean();

                // A stored layout that differs in any of the three header fields is not converted;
                // the whole store is dropped, so all earlier scores are lost.
                if(inbufRow != numrows || inbufCol != numcols || ascend != inbufAscending)
                {
                    // layout differs: recreate the store
                    inbuf.close();
                    inbuf = null;
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(name);

                    // we should open it again, such that it is opened.
                    store = RecordStore.openRecordStore(name, true);
                    reinit = true;
                }
                else
                {
                    // The stored sizes equal numrows and numcols here, so reading exactly that
                    // many entries consumes the record's whole body.
                    names = new String[numrows][];
                    scores = new int[numrows][];

                    for(int j = 0; j < numrows; j++)
                    {
                        names[j] = new String[numcols];
                        scores[j] = new int[numcols];

                        for(int i = 0; i < numcols; i++)
                        {
                            // read in the name/score from the buffered stream
                            names[j][i] = inbuf.readUTF();
                            scores[j][i] = inbuf.readInt();
                        }
                    }

                    inbuf.close();
                    inbuf = null;
                }
            }
            catch (Exception ex)
            {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(name);

                // we should open it again, such that it is opened.
                store = RecordStore.openRecordStore(name, true);
                reinit = true;
            }
            finally
            {
                if(inbuf != null)
                {
                    inbuf.close();
                    inbuf = null;
                }
            }
        }

        // Set before the defaults below, so that their record carries the table's layout.
        rows = numrows;
        cols = numcols;
        ascending = ascend;

        // After a fresh create or a delete and reopen the store is empty, so addRecord gives the
        // defaults ID 1, the ID that save and later loads use.
        if(store.getNumRecords() == 0 || reinit)
        {
            names = new String[numrows][];
            scores = new int[numrows][];

            for(int j = 0; j < numrows; j++)
            {
                names[j] = new String[numcols];
                scores[j] = new int[numcols];
                for(int i = 0; i < numcols; i++)
                {
                    names[j][i] = defname;
                    scores[j][i] = defscore;
                }
            }

            byte[] reinitArray = serialize();
            store.addRecord(reinitArray, 0, reinitArray.length);
        }

        store.closeRecordStore();
        store = null;
    }

    /**
     * setRecord needs record 1 to exist already, which the constructor ensures; the record is
     * replaced in full, not patched.
     */
    public void save() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(storeName, true);

        try
        {
            // serialize the score and high score table
            byte[] output = serialize();

            store.setRecord(1, output, 0, output.length);
        }
        finally
        {
            // closed even when the write fails, so the store's open count falls back
            store.closeRecordStore();
        }
        store = null;
    }

    private byte[] serialize() throws Exception
    {
        DataOutputStream outbuf = null;
        ByteArrayOutputStream bufstream = null;

        try
        {
            bufstream = new ByteArrayOutputStream();
            outbuf = new DataOutputStream(bufstream);

            // important we write out the size of the scores
            outbuf.writeByte(rows);
            outbuf.writeByte(cols);
            outbuf.writeBoolean(ascending);

            // store the scores.
            for(int j = 0; j < rows; j++)
            {
                for(int i = 0; i < cols; i++)
                {
                    outbuf.writeUTF(names[j][i]);
                    outbuf.writeInt(scores[j][i]);
                }
            }

            return bufstream.toByteArray();
        }
        finally
        {
            if(bufstream != null)
            {
                bufstream.close();
                bufstream = null;
            }
        }
    }

    public int getRows()
    {
        return rows;
    }

    public int getCols()
    {
        return cols;
    }

    /**
     * Only the last position of the row is checked. With ascending true and a row of 50, 30, 10, a
     * score of 20 qualifies, while 10 does not because ties fail.
     */
    public boolean qualifies(int cat, int score)
    {
        if(ascending)
        {
            return score > scores[cat][cols-1];
        }
        else
        {
            return score < scores[cat][cols-1];
        }
    }

    public String getName(int cat, int pos)
    {
        return names[cat][pos];
    }

    public int getScore(int cat, int pos)
    {
        return scores[cat][pos];
    }

    /**
     * Writes in place with no check on order or on qualifies, so callers must keep the row sorted
     * themselves.
     */
    public void setEntry(int cat, int pos, String name, int score)
    {
        names[cat][pos] = name;
        scores[cat][pos] = score;
    }

    public void insertEntry(int cat, String name, int score)
    {
        // A null name would make writeUTF in serialize throw, so both null and empty names become
        // a single space.
        if(name == null || name.equals(""))
        {
            name = " ";
        }
        // ins walks up from the last slot while the new score beats the one there. With ascending
        // true, row 50, 30, 10 and score 40, it stops at 0, ins becomes 1, 30 moves to slot 2 and
        // 10 drops off, giving 50, 40, 30. A tie lands below the equal score.
        int ins = cols - 1;
        if(ascending)
        {
            while(ins >= 0 && score > scores[cat][ins])
            {
                ins--;
            }
        }
        else
        {
            while(ins >= 0 && score < scores[cat][ins])
            {
                ins--;
            }
        }
        ins++;
        for(int i = cols-2; i >= ins; i--)
        {
            names[cat][i+1] = names[cat][i];
            scores[cat][i+1] = scores[cat][i];
        }
        // A score that beats nothing leaves ins equal to cols, so the shift loop does not run and
        // nothing is written.
        if(ins < cols)
        {
            names[cat][ins] = name;
            scores[cat][ins] = score;
        }
    }
}

import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps strings in a record store: the saved game (level, score, lives) and the high scores.
 */
public final class SaveStore {
    private RecordStore recordStore = null;

    /** Opens the named store, creating it when missing. */
    public final void open(String name) {
        try {
            this.recordStore = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Adds the value as one new record. */
    public final void save(String value) {
        try {
            byte[] data = value.getBytes();
            this.recordStore.addRecord(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Returns the records as strings, in the order they were saved. */
    public final Vector load() {
        Vector values = new Vector();
        try {
            // Record ids count up from 1 as records are added, so walking them keeps that order.
            int nextId = this.recordStore.getNextRecordID();
            for (int id = 1; id < nextId; ++id) {
                try {
                    values.addElement(new String(this.recordStore.getRecord(id)));
                } catch (InvalidRecordIDException e) {}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /** Returns the saved scores, highest first, compared as numbers. */
    public final Vector loadHighScores() {
        Vector scores = this.load();
        Vector sorted = new Vector();
        for (int i = 0; i < scores.size(); ++i) {
            String score = (String)scores.elementAt(i);
            int position = 0;
            while (position < sorted.size() &&
                Integer.parseInt((String)sorted.elementAt(position)) >=
                Integer.parseInt(score)) {
                ++position;
            }
            sorted.insertElementAt(score, position);
        }
        return sorted;
    }

    public final void close() {
        try {
            if (this.recordStore != null) {
                this.recordStore.closeRecordStore();
                this.recordStore = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Deletes the named store; a store that does not exist is left alone. */
    public static void reset(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

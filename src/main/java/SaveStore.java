/*
 * Keeps the saved game in an RMS record store, opened or created by name, with each record holding
 * a row of big-endian ints. Every write reads the whole row, changes one slot and writes the row
 * back. Reads past a row's end give 0. Record store errors are printed, then reads return 0, false
 * or an empty row.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The saved game: an RMS record store whose records are rows of ints.
 */
final class SaveStore {
    private RecordStore store;

    SaveStore(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    boolean hasRecords() {
        try {
            return store.getNumRecords() > 0;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return false;
        }
    }

    // appends a record holding value; the ids run 1, 2, 3...
    void add(int value) {
        byte[] data = toBytes(new int[] { value });
        try {
            store.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    // sets the int at index of the record, growing it as needed
    void writeElement(int value, int recordId, int index) {
        // Reading the row first keeps its other slots. For example, writing index 3 into a one-int
        // row copies slot 0, leaves slots 1 and 2 at 0, and stores 16 bytes.
        int[] row = readRow(recordId);
        if (index >= row.length) {
            int[] longer = new int[index + 1];
            System.arraycopy(row, 0, longer, 0, row.length);
            row = longer;
        }
        row[index] = value;
        byte[] data = toBytes(row);
        try {
            store.setRecord(recordId, data, 0, data.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    int readElement(int recordId, int index) {
        int[] row = readRow(recordId);
        // Indexes past the stored row read as 0, matching the zero fill writeElement uses when it
        // grows a row.
        return index < row.length ? row[index] : 0;
    }

    void write(int value, int recordId) {
        writeElement(value, recordId, 0);
    }

    int read(int recordId) {
        return readElement(recordId, 0);
    }

    private int[] readRow(int recordId) {
        try {
            byte[] data = store.getRecord(recordId);
            // getRecord returns null for a record stored with no bytes, so that record reads as an
            // empty row.
            if (data == null) {
                return new int[0];
            }
            // Each int takes 4 bytes, so an 8-byte record gives two ints; any bytes beyond a
            // multiple of 4 are left unread.
            int[] row = new int[data.length / 4];
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < row.length; i++) {
                row[i] = in.readInt();
            }
            return row;
        } catch (Exception e) {
            e.printStackTrace();
            return new int[0];
        }
    }

    private static byte[] toBytes(int[] row) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < row.length; i++) {
                out.writeInt(row[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes.toByteArray();
    }
}

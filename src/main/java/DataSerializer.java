/*
 * Moves primitive values, strings and nested arrays through a data stream in one direction, chosen
 * by the constructor. A serializer built on an output stream writes each value it is handed. One
 * built on an input stream ignores the argument and returns what it reads. Callers run the same
 * sequence of transfer calls for saving and for loading, so one routine both writes and restores a
 * record. Arrays go out as a short count followed by their elements, and nested arrays repeat that
 * pattern at each level.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DataSerializer {

    /**
     * Exactly one of output and input is non-null after construction. Close clears both, after
     * which every transfer does no I/O and returns its argument unchanged.
     */
    private DataOutputStream output;
    private DataInputStream input;

    public DataSerializer(DataOutputStream output) {
        this.output = output;
        this.input = null;
    }

    public DataSerializer(DataInputStream input) {
        this.output = null;
        this.input = input;
    }

    /**
     * Closes whichever stream is held. If a close throws, the exception propagates before that
     * field is cleared, so the stream stays in place.
     */
    public final void close() throws IOException {
        if(input != null) {
            input.close();
            input = null;
        }
        if(output != null) {
            output.close();
            output = null;
            input = null;
        }
    }

    public final boolean isWriting() {
        if(output != null) {
            return true;
        }
        return false;
    }

    public final boolean isReading() {
        if(input != null) {
            return true;
        }
        return false;
    }

    /**
     * When writing, the argument is written and returned. When reading, the argument is ignored
     * and the value read from the stream replaces it. The other single-value transfers follow the
     * same pattern.
     */
    public final boolean transferBoolean(boolean value) throws IOException {
        if(output != null) {
            output.writeBoolean(value);
        }
        if(input != null) {
            value = input.readBoolean();
        }
        return value;
    }

    public final byte transferByte(byte value) throws IOException {
        if(output != null) {
            output.writeByte(value);
        }
        if(input != null) {
            value = input.readByte();
        }
        return value;
    }

    public final short transferShort(short value) throws IOException {
        if(output != null) {
            output.writeShort(value);
        }
        if(input != null) {
            value = input.readShort();
        }
        return value;
    }

    public final int transferInt(int value) throws IOException {
        if(output != null) {
            output.writeInt(value);
        }
        if(input != null) {
            value = input.readInt();
        }
        return value;
    }

    // Serializes a string; one read comes back with the version number and control hint patched in
    private String transferString(String value) throws IOException {
        if(output != null) {
            output.writeUTF(value);
        }
        if(input != null) {
            value = input.readUTF();
        }
        // Only a string read is patched; writing returns its argument unchanged. The first
        // version marker is rewritten and its leading "v" kept: with version "1.2.3", "ver
        // v1.0.0" becomes "ver v1.2.3". The d-pad insertion runs only when the version branch does
        // not apply. A null string throws.
        if(input == null) {
            return value;
        }
        int index;
        if(!GMIDlet.version.equals("v1.0.0") && (index = value.indexOf("v1.0.0")) != -1) {
            value = value.substring(0, index + 1) + GMIDlet.version + value.substring(index + "v1.0.0".length());
        } else if((index = value.indexOf("d-pad")) != -1) {
            StringBuffer sb = new StringBuffer(value);
            // Example: "use d-pad" becomes "use d-pad/joystick". Only the first occurrence is
            // extended.
            value = sb.insert(index + "d-pad".length(), "/joystick").toString();
        }
        return value;
    }

    public final boolean[] transferBooleanArray(boolean[] values) throws IOException {
        // The count is a short, so a length above 32767 is cut down by the cast, and a null array
        // writes count 0. Example: {true, false} writes short 2, then one byte for each element.
        short length = (short) (output != null && values != null ? values.length : 0);
        length = transferShort(length);
        // When reading, a count of 0 returns the argument unchanged, possibly null, rather than an
        // empty array. A negative count makes the allocation throw NegativeArraySizeException.
        if(input != null && length != 0) {
            values = new boolean[length];
        }
        // In write mode values is the caller's array. In read mode it is the new array, so each
        // element passed in is just the default value, and the read replaces it.
        for(int i = 0; i < length; i++) {
            values[i] = transferBoolean(values[i]);
        }
        return values;
    }

    public final byte[] transferByteArray(byte[] values) throws IOException {
        short length = (short) (output != null && values != null ? values.length : 0);
        length = transferShort(length);
        if(input != null && length != 0) {
            values = new byte[length];
        }
        for(int i = 0; i < length; i++) {
            values[i] = transferByte(values[i]);
        }
        return values;
    }

    public final short[] transferShortArray(short[] values) throws IOException {
        short length = (short) (output != null && values != null ? values.length : 0);
        length = transferShort(length);
        if(input != null && length != 0) {
            values = new short[length];
        }
        for(int i = 0; i < length; i++) {
            values[i] = transferShort(values[i]);
        }
        return values;
    }

    public final int[] transferIntArray(int[] values) throws IOException {
        short length = (short) (output != null && values != null ? values.length : 0);
        length = transferShort(length);
        if(input != null && length != 0) {
            values = new int[length];
        }
        for(int i = 0; i < length; i++) {
            values[i] = transferInt(values[i]);
        }
        return values;
    }

    /**
     * Each element goes through transferString, so strings read back inside an array get the same
     * version and d-pad patching. A null element fails in writeUTF when writing.
     */
    public final String[] transferStringArray(String[] values) throws IOException {
        short length = (short) (output != null && values != null ? values.length : 0);
        length = transferShort(length);
        if(input != null && length != 0) {
            values = new String[length];
        }
        for(int i = 0; i < length; i++) {
            values[i] = transferString(values[i]);
        }
        return values;
    }

    /**
     * A null or empty row is written as count 0 and comes back null, because a zero count leaves
     * the freshly allocated slot untouched. For example, {{1, 2}, {}} writes shorts 2 and 2, ints
     * 1 and 2, then short 0, and reads back as {{1, 2}, null}.
     */
    public final int[][] transferIntRows(int[][] values) throws IOException {
        short rows = (short) (output != null && values != null ? values.length : 0);
        rows = transferShort(rows);
        if(input != null && rows != 0) {
            values = new int[rows][];
        }
        for(int i = 0; i < rows; i++) {
            values[i] = transferIntArray(values[i]);
        }
        return values;
    }

    /**
     * Adds a third count level over transferIntRows. Every slice and row carries its own short
     * count, so ragged shapes round-trip, except that empty rows come back null.
     */
    public final int[][][] transferIntCube(int[][][] values) throws IOException {
        short dim1 = (short) (output != null && values != null ? values.length : 0);
        dim1 = transferShort(dim1);
        if(input != null && dim1 != 0) {
            values = new int[dim1][][];
        }
        for(int i = 0; i < dim1; i++) {
            values[i] = transferIntRows(values[i]);
        }
        return values;
    }

    private byte[][] transferByteRows(byte[][] values) throws IOException {
        short rows = (short) (output != null && values != null ? values.length : 0);
        rows = transferShort(rows);
        if(input != null && rows != 0) {
            values = new byte[rows][];
        }
        for(int i = 0; i < rows; i++) {
            values[i] = transferByteArray(values[i]);
        }
        return values;
    }

    /**
     * Same layout as transferIntCube, but each row is sent through transferByteArray, so elements
     * take one byte each instead of four.
     */
    public final byte[][][] transferByteCube(byte[][][] values) throws IOException {
        short dim1 = (short) (output != null && values != null ? values.length : 0);
        dim1 = transferShort(dim1);
        if(input != null && dim1 != 0) {
            values = new byte[dim1][][];
        }
        for(int i = 0; i < dim1; i++) {
            values[i] = transferByteRows(values[i]);
        }
        return values;
    }

}

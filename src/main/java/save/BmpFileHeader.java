/*
 * Builds the fixed 14-byte header of a bitmap file. toBytes writes the two signature bytes, the
 * public fileSize, two reserved shorts of zero and a data offset of 54 into one reused buffer.
 * writeInt and writeShort write each multi-byte value low byte first.
 */
package save;

public final class BmpFileHeader {
    private byte[] signature;
    public int fileSize;
    private int reserved1;
    private int reserved2;
    private int dataOffset;
    private byte[] buffer;
    private int position;

    public BmpFileHeader() {
        this.signature = new byte[]{66, 77};
        this.fileSize = 0;
        this.reserved1 = 0;
        this.reserved2 = 0;
        this.dataOffset = 54;
        this.buffer = new byte[14];
        this.position = 0;
    }

    public final byte[] toBytes() {
        // Resetting position lets toBytes run more than once; without it a second call would write
        // past the 14-byte buffer. Each call returns the same array, so an earlier result is
        // overwritten.
        this.position = 0;
        this.buffer[this.position++] = this.signature[0];
        this.buffer[this.position++] = this.signature[1];
        writeInt(this.fileSize);
        writeShort(this.reserved1);
        writeShort(this.reserved2);
        writeInt(this.dataOffset);
        return this.buffer;
    }

    /**
     * Writes the four bytes low byte first and then advances position; for example, 0x0102 is
     * written as 2, 1, 0, 0.
     */
    private void writeInt(int i) {
        this.buffer[this.position + 0] = (byte) (i & 255);
        this.buffer[this.position + 1] = (byte) ((i >> 8) & 255);
        this.buffer[this.position + 2] = (byte) ((i >> 16) & 255);
        this.buffer[this.position + 3] = (byte) ((i >> 24) & 255);
        this.position += 4;
    }

    private void writeShort(int i) {
        this.buffer[this.position + 0] = (byte) (i & 255);
        this.buffer[this.position + 1] = (byte) ((i >> 8) & 255);
        this.position += 2;
    }
}

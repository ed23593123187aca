/*
 * Decodes the block that follows a header: flag is bit 0 of byte 0, and rowCount and sizeBytes are
 * little-endian 16-bit values from bytes 2–3 and 10–11.
 */
package dataframe;

final class Block {
  public byte flag;
  public int rowCount = 0;
  public int sizeBytes = 0;

  public Block(byte[] input, int offset) {

    this.flag += (0xFF & input[offset + 0]) & 1;
    this.rowCount += (0xFF & input[offset + 2]) << (8 * 0);
    this.rowCount += (0xFF & input[offset + 3]) << (8 * 1);
    this.sizeBytes += (0xFF & input[offset + 10]) << (8 * 0);
    this.sizeBytes += (0xFF & input[offset + 11]) << (8 * 1);
  }
}

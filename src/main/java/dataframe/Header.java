/*
 * Parses and checks the 16-byte header at the start of a frame: two magic bytes and an XOR check
 * byte, then a little-endian length and time word and two small bit fields. Any failed check
 * returns early and leaves length at 0, which Info treats as no data.
 */
package dataframe;

final class Header {

  private byte magic1 = 0;
  private byte magic2 = 0;
  public int length = 0;
  public int time = 0;
  public byte flag = 0;
  public int kind = 0;
  private byte checksum;

  public Header(byte[] input, int offset) {

    if (input == null)
      return;

    // Needs 32 bytes from offset, the header plus the block after it, though only 16 are read
    // here.
    if (input.length - offset < 32)
      return;

    this.magic1 = (byte) (0xFF & input[offset + 0]);
    this.magic2 = (byte) (0xFF & input[offset + 1]);

    if ((this.magic1 != 64) || (this.magic2 != 50)) {
      return;
    }

    // XOR over the first 15 bytes must match the stored check byte
    byte check = 0;
    this.checksum = (byte) (0xFF & input[offset + 15]);
    for (int i = 0; i < 15; i++) {
      check ^= (byte) (0xFF & input[offset + i]);
    }

    if (check != this.checksum) {
      return;
    }

    // Little-endian: byte 4 is the lowest, byte 7 the highest.
    this.length += (0xFF & input[offset + 4]) << (8 * 0);
    this.length += (0xFF & input[offset + 5]) << (8 * 1);
    this.length += (0xFF & input[offset + 6]) << (8 * 2);
    this.length += (0xFF & input[offset + 7]) << (8 * 3);

    this.time += (0xFF & input[offset + 8]) << (8 * 0);
    this.time += (0xFF & input[offset + 9]) << (8 * 1);
    this.time += (0xFF & input[offset + 10]) << (8 * 2);
    this.time += (0xFF & input[offset + 11]) << (8 * 3);

    // Bit 3 of byte 12; e.g. 0x08 gives 1 and 0x07 gives 0.
    this.flag += ((byte) (0xFF & input[offset + 12]) >> 3) & 1;

    // Low three bits of byte 14; e.g. 0x0D gives 5.
    this.kind = (0xFF & input[offset + 14]) & 7;
  }
}

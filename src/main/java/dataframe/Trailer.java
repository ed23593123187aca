/*
 * Reads a fixed 32-byte trailer and marks it padded unless the high nibble of its fourth byte is
 * 13; e.g. 0xD4 is not padded.
 */
package dataframe;

public final class Trailer {

  boolean padded = false;

  public static int size = 32;

  public Trailer(byte[] input, int offset) {
    byte micros = 0;

    micros = (byte) ((0xFF & input[offset + 3]) >> 4 & 0xF);

    if (micros == 13) {
      this.padded = false;
    } else {
      this.padded = true;
    }

  }

  public final boolean isPadded() {
    return this.padded;
  }
}

/*
 * Splits a raw frame into a parsed Info prefix, a fixed-size Trailer and the remaining payload
 * bytes. Each step checks bounds before reading and returns early on failure, leaving the fields
 * not yet set null, so callers must null-check what the getters return.
 */
package dataframe;

public final class Frame {

  Info info = null;
  Trailer trailer = null;
  byte[] payload = null;

  public Frame(byte[] input) {

    if (input == null)
      return;

    if (input.length < 32)
      return;

    if ((input[0] != 64 || input[1] != 50))
      return;

    this.info = new Info(input, 0);
    int offset = this.info.getDataOffset();

    // Data offset is the prefix plus rowCount; e.g. input length 100 with offset 40 puts the
    // trailer at 40..71 and leaves a 28-byte payload.
    if (offset < 0 || input.length - offset < Trailer.size)
      return;

    this.trailer = new Trailer(input, offset);
    offset += Trailer.size;

    int end = input.length - offset;

    // A padded trailer gets four zero bytes after the copied data, so 28 bytes become 32.
    if (this.trailer.isPadded())
      this.payload = new byte[end + 4];
    else
      this.payload = new byte[end];

    System.arraycopy(input, offset, this.payload, 0, end);
  }

  /**
   * Takes an already parsed Info and the whole frame bytes; here the payload always gets four
   * extra zero bytes, whatever the trailer says.
   */
  public Frame(final Info info, final byte[] payload) {

    this.info = info;
    int offset = this.info.getDataOffset();

    if (offset < 0 || payload.length - offset < Trailer.size)
      return;

    this.trailer = new Trailer(payload, offset);
    offset += Trailer.size;

    int end = payload.length - offset;

    this.payload = new byte[end + 4];
    System.arraycopy(payload, offset, this.payload, 0, end);
  }

  public final Info getInfo() {
    return this.info;
  }

  public final Trailer getTrailer() {
    return this.trailer;
  }

  public final byte[] getPayload() {
    return this.payload;
  }
}

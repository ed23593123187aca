/*
 * Pairs a Header with the Block after it and answers size, time, flag and data-offset queries from
 * them. The Block is read only when the header length is nonzero and not above 1000000, so methods
 * that touch the block need a header that passed.
 */
package dataframe;

public final class Info {
  private Header header = null;
  private Block block = null;

  public static int headerSize = 16;
  public static int blockSize = 16;
  /**
   * Header and block take 32 bytes ahead of the row area; getDataOffset adds rowCount, so rowCount
   * 8 puts the trailer at 40.
   */
  public static int prefixSize = Info.headerSize + Info.blockSize;

  public Info() {
  }

  public Info(byte[] input, int offset) {

    this.header = new Header(input, offset);

    if (this.header.length == 0)
      return;

    if (this.header.length > 1000000)
      return;

    this.block = new Block(input, offset + Info.headerSize);
  }

  public final int getDataOffset() {
    // -1 rejects a frame whose header failed its check, so no block was read
    return this.block == null ? -1 : Info.prefixSize + this.block.rowCount;
  }

  public final int getRowCount() {
    return this.block.rowCount;
  }

  public final boolean hasData() {
    if (this.header == null)
      return false;

    if (this.header.length == 0)
      return false;

    if (this.header.length < 1000000)
      return true;

    return false;
  }

  public final boolean isValid() {
    return this.header.kind == 1;
  }

  public final int getSize() {
    if (this.header == null)
      return 0;

    // Lengths of 1000000 or more report size 0.
    return this.header.length >= 1000000 ? 0 : this.header.length;
  }

  public final int getTime() {
    return this.header.time;
  }

  /**
   * Returns the block's flag only when header bit 3 is set, otherwise -1.
   */
  public final byte getRecordFlag() {
    return this.header.flag == 1 ? this.block.flag : -1;
  }

  public final void load(byte[] input, int offset) {
    new Loader();
  }
}

package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.util.encoders.HexEncoder;

/**
 * Hex encoding helper.
 */
public final class HexCodec
{
   private static final HexEncoder encoder = new HexEncoder();

   /**
    * encode the input data producing a Hex encoded byte array.
    *
    * @return a byte array containing the Hex encoded data.
    */
   public static byte[] encode(byte[] data)
   {
		return encodeRange(data, 0, data.length);
   }


   /**
    * encode the input data producing a Hex encoded byte array.
    *
    * @param off offset in the input data to start from.
    * @param length the number of bytes to process into Hex data.
    * @return a byte array containing the Hex encoded data.
    */
   private static byte[] encodeRange(byte[] data, int off, int length) {
      ByteArrayOutputStream bOut = new ByteArrayOutputStream();

      try {
         encoder.encode(data, off, length, bOut);
      } catch (IOException e) {
         throw new RuntimeException("exception encoding Hex string: " + e);
      }

      return bOut.toByteArray();
   }
}

/*
 * Declares an empty public final class with no fields or methods.
 */
package decoder;

public final class DecoderHelper {
}

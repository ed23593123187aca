/*
 * Declares an empty package-private class with only a no-argument constructor and no state.
 */
package decoder;

final class BlockTree
{
    BlockTree()
    {
    }
}

/*
 * A package-private final class with only an empty package-private constructor.
 */
package dataframe;

final class Loader
{
    Loader()
    {
    }
}

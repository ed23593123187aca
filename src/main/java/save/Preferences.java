/*
 * A final class with no state and an empty public constructor.
 */
package save;

public final class Preferences
{
    public Preferences()
    {
    }
}

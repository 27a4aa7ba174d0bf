/*
 * Holds the platform's line separator as one shared constant.
 */
package talvodor.Common;

public final class CommonConstants
{
    public static final String NEW_LINE = System.lineSeparator();
}

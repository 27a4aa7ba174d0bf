/*
 * Direction of a command's data transfer, or none at all.
 */
package dalmetix.Enums;

public enum DataDirection {

    ddNone,
    ddIn,
    ddOut
}

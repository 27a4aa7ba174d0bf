/*
 * IDE registers; shared registers are named by both roles.
 */
package dalmetix.Enums;

public enum IDERegister {

    Data,
    ErrorFeatures,
    SectorCount,
    LBALow,
    LBAMid,
    LBAHigh,
    Device,
    StatusCommand,
    AltStatusDeviceControl
}

/*
 * Lists eight outcomes an operation can report, from scsiOk to Postponed.
 */
package dalmetix.Enums;

public enum SCSIResult {

    scsiOk,
    scsiError,
    scsiTimeout,
    scsiLinuxDeviceDisabled,
    scsiAborted,
    sourcePowerOff,
    targetPowerOff,
    Postponed
}

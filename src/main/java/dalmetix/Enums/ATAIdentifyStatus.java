/*
 * Outcomes of trying to detect the device at a position.
 */
package dalmetix.Enums;

public enum ATAIdentifyStatus {

    idsDiskDetected,
    idsCDROMDetected,
    idsTimeoutOrAbort,
    idsNotDetected
}

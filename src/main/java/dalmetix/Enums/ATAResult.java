/*
 * Outcome of an ATA command or of waiting for readiness.
 */
package dalmetix.Enums;

public enum ATAResult {

    ataOk,
    ataERR,
    ataRDYTimeout,
    ataHangUp
}

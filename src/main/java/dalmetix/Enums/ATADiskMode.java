/*
 * Names three disk modes: Standard and two imaging directions.
 */
package dalmetix.Enums;

public enum ATADiskMode {

    Standard,
    ImagingSourceToHost,
    ImagingSourceToTarget
}

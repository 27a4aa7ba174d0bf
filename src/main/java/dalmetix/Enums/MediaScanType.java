/*
 * Ways in which a media scan can go through sectors.
 */
package dalmetix.Enums;

public enum MediaScanType {

    Linear,
    Backward,
    Fast
}

/*
 * Position of a device on a channel: master or slave.
 */
package dalmetix.Enums;

public enum ATADeviceLocation {

    dlMaster,
    dlSlave
}

/*
 * Data transfer modes that a command can use.
 */
package dalmetix.Enums;

public enum IOMode {

    PIO,
    DMA
}

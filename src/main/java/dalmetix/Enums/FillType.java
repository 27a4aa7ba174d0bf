/*
 * Lists the six fill kinds a caller can choose between, by name.
 */
package dalmetix.Enums;

public enum FillType {

    Pattern,
    LBANumber,
    SecurityErase,
    NIST,
    DoD3,
    DoD7
}

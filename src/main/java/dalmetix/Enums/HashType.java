/*
 * The six hash algorithms a hash type can name, MD5 through SHA-512.
 */
package dalmetix.Enums;

public enum HashType {

    htMD5,
    htSHA1,
    htSHA224,
    htSHA256,
    htSHA384,
    htSHA512
}

/*
 * Reversibly scrambles strings by XOR-ing each char with 0x05 and reversing the order; Decode
 * undoes Encode's steps in the opposite order. Both methods cache results per input in Hashtables,
 * so a repeated command string is transformed only once.
 */
package talvodor.Communication;

import java.util.Hashtable;

class Crypter {

    private final static int __PreKey = 0x05;
    private final static Hashtable<String, String> __EncryptedCommandMap			= new Hashtable<String, String>();
    private final static Hashtable<String, String> __DecryptedCommandMap = new Hashtable<String, String>();

    static final String Encode(String text) {
        if (text == null) {
            throw new IllegalArgumentException("text");
        }

        // Example: "ab" becomes "dg" after the XOR and "gd" after reversal; Decode("gd") reverses
        // to "dg" and XORs back to "ab".
        String result = __EncryptedCommandMap.get(text);
        if (result != null) {
            return result;
        }

        StringBuffer resultSb = new StringBuffer(text);
        for (int i = 0; i < resultSb.length(); i++) {
            char c = (char) (resultSb.charAt(i) ^ __PreKey);
            resultSb.setCharAt(i, c);
        }
        resultSb = resultSb.reverse();
        result = resultSb.toString();

        // Hashtable locks each get and put separately, so two threads may compute the same entry,
        // but both store the identical string.
        __EncryptedCommandMap.put(text, result);

        return result;
    }

    static final String Decode(String text) {
        if (text == null) {
            throw new IllegalArgumentException("text");
        }

        String result = __DecryptedCommandMap.get(text);
        if (result != null) {
            return result;
        }

        StringBuffer resultSb = new StringBuffer(text);
        resultSb = resultSb.reverse();
        for (int i = 0; i < resultSb.length(); i++) {
            char c = (char) (resultSb.charAt(i) ^ __PreKey);
            resultSb.setCharAt(i, c);
        }
        result = resultSb.toString();

        __DecryptedCommandMap.put(text, result);

        return result;
    }
}

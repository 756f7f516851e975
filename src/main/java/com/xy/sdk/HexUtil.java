/*
 * Converts byte or int arrays to lowercase hex text, two characters per element, and parses hex
 * text back into an int array; null or empty input gives null in each direction.
 */
package com.xy.sdk;

final class HexUtil {

    static String toHex(int[] data){
        StringBuilder out = new StringBuilder();
        if (data != null && data.length > 0) {
            int b;
            for (int c : data) {
                // Only the low eight bits are kept, so int 0x1FF and byte -1 both print as ff.
                b = c & 0xFF;
                String tmp = Integer.toHexString(b);
                // Pads one-digit values, so 10 becomes 0a rather than a, keeping every element two
                // characters wide.
                if (tmp.length() < 2) {
                    out.append(0);
                }
                out.append(tmp);
            }
            return out.toString();
        } else {
            return null;
        }
    }

    static String toHex(byte[] data) {
        StringBuilder out = new StringBuilder();
        if (data != null && data.length > 0) {
            int b;
            for (byte c : data) {
                b = c & 0xFF;
                String tmp = Integer.toHexString(b);
                if (tmp.length() < 2) {
                    out.append(0);
                }
                out.append(tmp);
            }
            return out.toString();
        } else {
            return null;
        }
    }

    static int[] fromHex(String hex) {
        if (hex == null || hex.equals("")) {
            return null;
        }
        
        // Uppercasing lets lowercase digits match the table in hexValue.
        hex = hex.toUpperCase();
        // Two characters make one value: "0A1F" gives 2 values, 10 and 31.
        int length = hex.length() >> 1; 
        char[] chars = hex.toCharArray(); 
        int[] out = new int[length];
        for (int i = 0, j = 0; i < length; i++, j += 2) {
            int p = (hexValue(chars[j]) << 4) | hexValue(chars[j + 1]); 
            out[i] = p;
        }
        return out; 
    }

    private static int hexValue(char in) {
        return "0123456789ABCDEF".indexOf(in);
    }
}

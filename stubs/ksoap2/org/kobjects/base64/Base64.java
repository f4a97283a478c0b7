// Stand-in for kobjects' Base64 (decode only), written for this project from its
// callers (the real library is served by no registry here).
package org.kobjects.base64;

import java.io.ByteArrayOutputStream;

public class Base64 {

    private Base64() {
    }

    /**
     * Decodes standard-alphabet base64. Whitespace is skipped and decoding stops at the first
     * '='; any other character outside the alphabet throws RuntimeException.
     */
    public static byte[] decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length() * 3 / 4);
        int bits = 0;
        int nbits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int v;
            if (c >= 'A' && c <= 'Z') {
                v = c - 'A';
            } else if (c >= 'a' && c <= 'z') {
                v = c - 'a' + 26;
            } else if (c >= '0' && c <= '9') {
                v = c - '0' + 52;
            } else if (c == '+') {
                v = 62;
            } else if (c == '/') {
                v = 63;
            } else if (c == '=') {
                break;
            } else if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                continue;
            } else {
                throw new RuntimeException("illegal base64 character: '" + c + "' at " + i);
            }
            bits = ((bits << 6) | v) & 0xFFFF;
            nbits += 6;
            if (nbits >= 8) {
                nbits -= 8;
                out.write((bits >> nbits) & 0xFF);
            }
        }
        return out.toByteArray();
    }
}

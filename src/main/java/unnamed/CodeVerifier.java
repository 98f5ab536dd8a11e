/*
 * Checks and decodes a code. deriveCode splits the space-stripped code into two check characters,
 * six hash characters and a body. It confirms that the hash equals encodeSix of initString and
 * that the check equals hashToChars of body plus hash. Only then does decodeChars turn each body
 * character pair back into one char, so any mismatch throws before decoding.
 */
package unnamed;

public final class CodeVerifier extends CodeUtil {

    private ServerConfig config;

    public CodeVerifier(ServerConfig config) {
        this.config = config;
    }
    
    public final String deriveCode(String seedText, String initString, String code) throws Exception {
        String stripped;
        char[] chars = (stripped = stripSpaces(code)).replace(' ', 'h').toCharArray();

        char[] body,
               checkBytes,
               hashBytes;
        hashBytes = new char[6];
        checkBytes = new char[2];
        // The stripped code needs at least eight characters, because everything after the first
        // eight is body; for example, 20 characters give a 12-character body.
        body = new char[chars.length - hashBytes.length - checkBytes.length];

        // Positions 5 and 1 hold the check pair, and positions 7, 3, 6, 0, 4 and 2 hold the hash,
        // so positions 0 to 7 are all consumed here.
        checkBytes[0] = chars[5];
        checkBytes[1] = chars[1];
        
        hashBytes[0] = chars[7];
        hashBytes[1] = chars[3];
        hashBytes[2] = chars[6];
        hashBytes[3] = chars[0];
        hashBytes[4] = chars[4];
        hashBytes[5] = chars[2];
        
        for (int i = 0; i < body.length; i++)
            body[i] = chars[i + 8];


        // initString must be exactly six characters, or encodeSix throws before any comparison.
        verifyChars(encodeSix(initString), hashBytes);

        String checkString = new String(body) + new String(hashBytes);
        char[] recalculatedCheck = hashToChars(checkString);
        verifyChars(recalculatedCheck, checkBytes);
        

        return decodeChars(seedText, body, initString, hashBytes);
    }

    private String decodeChars(String seedText, char[] body, String initString, char[] hashBytes) {
        StringBuffer result = new StringBuffer(body.length / 2);
        // hashSum starts as the checksum of initString plus config.seed plus the checksum of
        // seedText, with zero for a null seedText; keyIndex cycles over the six hash characters.
        for (
                   int chCntr = 0, keyIndex = 0,
                           hashSum = checksum(initString) + config.seed + (seedText != null ? checksum(seedText) : 0);
                   
                   chCntr < body.length;
                   chCntr += 2, keyIndex++) {
            // The low nibble comes first: body chars 'd','g' give 1 + (2 << 4) = 33. A character
            // outside the alphabet contributes -1.
            int current = indexOfChar(body[chCntr]) + (indexOfChar(body[chCntr + 1]) << 4);
            // Descramble the value
            int encodedValue = current - hashSum - hashBytes[keyIndex % hashBytes.length];
            // Adjust to a valid char value
            while (encodedValue < 0) {
                encodedValue += 256;
            }
            // Chain the encoded value into the running sum
            hashSum += current;

            // The value subtracted is the hash character's code, not its alphabet index, and the
            // raw pair value is chained into hashSum, so each output char depends on all earlier
            // pairs.
            result.append((char)encodedValue);
        }
        return result.toString();
    }

    private static void verifyChars(char[] c1, char[] c2) throws Exception {
        // Only c1's length is compared, so c2 must be at least as long.
        for (int i = 0; i < c1.length; i++)
            if (c1[i] != c2[i]) throw new Exception("Code Incorrect");
    }

    private static int indexOfChar(char c) {
        for (int i = 0; i < alphabet.length; i++)
            if (alphabet[i] == c) return i;
        return -1;
    }

}

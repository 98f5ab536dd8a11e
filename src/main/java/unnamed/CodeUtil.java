package unnamed;

public class CodeUtil {

    public static char[] alphabet;

    static {
        String letters = "adgjmptwbehknqux";
        alphabet = new char[letters.length()];
        for (int i = 0; i < alphabet.length; i++)
            alphabet[i] = letters.charAt(i);
    }

    public static char[] encodeSix(String str) throws Exception {
        if (str.length() != 6) throw new Exception("incorrect length");
        char[] lowAscii = str.toCharArray();

        // Offset individual encoded values by 7 times their position
        for (int i = 0; i < lowAscii.length; i++) {
            char encoding = lowAscii[i];
            lowAscii[i] = alphabetChar(
                          (encoding + i * 7)
                          % alphabet.length);
        }
        return lowAscii;
    }

    /**
     * Generate an 8-bit value from the input string (which can be any UTF range value)
     * 
     * @return a character sequence of 2 * 4 bits
     */
    public static char[] hashToChars(String checkString) {
        int checkByte = -1;
        for (int i = 0; i < checkString.length(); i++)
            checkByte -= checkString.charAt(i);

        // Always a positive number
        if (checkByte < 0) checkByte = -checkByte;
        // Zero is not allowed - replaced by '123'
        if (checkByte == 0) checkByte = 123;

        // Scale small values up by repeated multiplication by 15
        for (; checkByte <= 15; checkByte = checkByte * 15)
            ;
        // Ensure we're working within a 1-byte numeral 0-255
        checkByte = checkByte % 256;

        char[] characterSequence = new char[2];
        characterSequence[0] = alphabetChar(
                (int)(checkByte & 0xf));
        characterSequence[1] = alphabetChar(
                (int)((checkByte & 0xf0) >>> 4));
        return characterSequence;
    }

    /**
     * Add the character value of each character
     */
    public static final int checksum(String str) {
        int total = 0;
        for (int i = 0; i < str.length(); i++)
            total += str.charAt(i);
        return total;
    }

    public static char alphabetChar(int i) {
        return alphabet[i];
    }


    /**
     * Constrain value to a number of digits in length to a min. and max. range based on that size
     * 
     * @param issueId the value
     * @param nDigits the number of digits
     */

    public static final int fitToDigits(int issueId, int nDigits) {
        if (issueId < 0) issueId = -issueId;
        int result = 1;
        for (int i = 0; i < nDigits; i++)
            result *= 10;
        int lowerLimit = result / 10;
        while (issueId >= result)
            issueId = issueId / 10;
        if (issueId == 0) issueId = 987654;
        for (; issueId < lowerLimit; issueId = issueId * 9)
            ;
        return issueId;
    }

    private static int hashString(String instr) {
        int acc = 0;
        for (int i = 0; i < instr.length(); i++) {
            acc += instr.charAt(i);
            acc = acc << 1;
        }
        return acc;
    }

    /**
     * Generate a home-grown hash from an id number and a string.
     *
     * @return home-grown hash
     */
    public static final int generateNumericCode(int id, String name) {
        int acc = hashString(name);
        int intCode;
        try {
            int divisor = acc % 10000;
            divisor++;
            String firstSegment = Integer.toString(id / divisor);
            String lastSegment = Integer.toString(
                                         fitToDigits((acc + id % divisor), 6));

            StringBuffer totalLength = new StringBuffer(lastSegment);
            totalLength.reverse();
            totalLength.insert(1, firstSegment.charAt(0));
            totalLength.insert(6, firstSegment.charAt(1));

            intCode = Integer.parseInt(totalLength.toString());
        }
        catch (Exception e) {
            System.out.println("Warning - hash failed  for " + id + " " + acc + ", " + e);
            intCode = acc + id;
        }
        return fitToDigits(intCode, 8);
    }


    public static String toHexString(long value) {
        StringBuffer sb = new StringBuffer();
        while (value != 0) {
            sb.append(alphabetChar((int)(value & 15)));
            value = value >>> 4;
        }
        return sb.toString();
    }

    public static String stripSpaces(String sourceChars) {
        StringBuffer strippedChars = new StringBuffer();
        for (int i = 0; i < sourceChars.length(); i++) {
            if (sourceChars.charAt(i) != ' ')
                strippedChars.append(sourceChars.charAt(i));
        }
        return strippedChars.toString();
    }

    public final static int computeCheck(int checkValue, String checkString) {
        return StringHash.hash(checkValue, checkString);
    }


    /**
     * Return only the numeric characters from the string
     * 
     * @param alphanum source string
     * @return the numeric characters
     */
    public static final String digitsOnly(String alphanum) {
        String CO = null;
        char c;
        if (alphanum != null) {
            if (alphanum.length() > 0) {
                alphanum = alphanum.trim();

                /* and wipe out the space and punctuation */
                StringBuffer origCLI = new StringBuffer(15);
                for (int i = 0; i < alphanum.length(); i++) {
                    c = alphanum.charAt(i);
                    if (c >= '0' && c <= '9') origCLI.append(c);
                }
                /* Cut to max length */
                if ((CO = origCLI.toString()).length() > 15)
                    CO = CO.substring(0, 15);
            }
        }
        return CO;
    }

}

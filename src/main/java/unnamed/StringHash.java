/*
 * Folds a string into an int: each character multiplies the running value by i and integer-divides
 * it by the character code, with a zero value reset to -1 first.
 */
package unnamed;

public final class StringHash
{

    // Hashes at most the first and last five characters, case-insensitively
    public static int hash(int i, String s)
    {
        int result = 0;
        if(s.length() > 10)
        {
            s = new StringBuffer().append(s.substring(0, 5)).append(s.substring(s.length() - 5)).toString();
        }
        s = s.toLowerCase();
        for(int k = 0; k < s.length(); k++)
        {
            if(result == 0)
            {
                result = -1;
            }
            result = (result * i) / s.charAt(k);
        }

        return result;
    }
}

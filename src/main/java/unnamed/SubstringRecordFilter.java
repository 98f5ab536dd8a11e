/*
 * Lowercases the pattern once and each candidate on every call, decoding its bytes with the
 * platform default encoding, then tests containment with indexOf.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

// matches records whose text contains the pattern, ignoring case
public final class SubstringRecordFilter implements RecordFilter {
    private String pattern;
    public SubstringRecordFilter(String filter) {
        this.pattern = filter.toLowerCase();
    }
    public final boolean matches(byte[] candidate) {
        String text = new String(candidate);
        String lower = text.toLowerCase();
        // An empty pattern matches every record, because indexOf of "" returns 0.
        if (lower.indexOf(this.pattern) > -1) {
            return true;
        }
        return false;
    }
}

/*
 * Parses a semicolon-separated list of key=value items into a table and writes it back in the same
 * form; a later duplicate key overwrites an earlier one.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ParameterMap {
    
    private Hashtable params;

    public ParameterMap(String request) {
        this.params = new Hashtable();
        Vector requestItems;
        requestItems = new DelimitedList(request, ';');
        for (int i = 0; i < requestItems.size(); i++) {
            String item = (String) requestItems.elementAt(i);
            if (item.length() > 0) {
                try {
                    // An item without '=' gives -1 here, so substring throws and the item is
                    // skipped; "a=b=c" yields key "a" with value "b=c", and "=x" yields an empty
                    // key.
                    int position = item.indexOf('=');
                    String key = item.substring(0, position);
                    String value = item.substring(position + 1);
                    params.put(key, value);
                }
                catch (Exception e) {
                    // skip malformed items, keeping a potentially partial parameter list
                }
            }
        }
    }

    public final String toString() {
        StringBuffer requestLine = new StringBuffer();
        // Output order follows the Hashtable's key order, not input order, and every pair,
        // including the last, ends with ';'.
        Enumeration k = params.keys();
        while (k.hasMoreElements()) {
            String key = (String) k.nextElement();
            String value = (String) params.get(key);
            requestLine.append(key + "=" + value + ';');
        }
        return requestLine.toString();
    }

    public final String setParam(String paramName, String value) {
        // Returns the previous value for the name, or null; a null value is rejected by Hashtable.
        return (String)params.put(paramName, value);
    }

    public final String getParam(String paramName) {
        return (String) params.get(paramName);
    }

}

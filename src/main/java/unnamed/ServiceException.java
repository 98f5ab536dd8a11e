/*
 * Exception carrying a numeric code and an arbitrary detail, used to report service and connection
 * failures.
 */
package unnamed;

/**
 * An exception with an error code
 * and a detail object.
 * 
 */
public final class ServiceException extends Exception {
    public int errorCode;
    public Object detail;

    public ServiceException(int errorCode, Object detail) {
        this.errorCode = errorCode;
        this.detail = detail;

    }

    private String errorText() {
        String description;
        // Falls back to the code's hundreds group, so 1051 uses the text for 10 when 1051 itself
        // has none.
        if ((description = StringTable.lookup(errorCode)) == null)
            description = StringTable.lookup(errorCode / 100);
        return description;
    }

    public final String toString() {
        // Code 3003 shows only its detail text, without the prefix or code.
        if (errorCode == 3003) return detail.toString();
        // For example, code 1051 with detail [404, Not Found] gives "ISL1051" followed by "\n-
        // [404, Not Found]".
        StringBuffer result = new StringBuffer(getPrefix() + errorCode);
        if (detail != null) {
            String detailString = "\n- " + detail;
            if (detail instanceof Throwable) detailString = "\n- (Cause: " + detail + ")";
            result.append(detailString);
        }
        return result.toString();
    }

    public final String getMessage() {
        StringBuffer result = new StringBuffer();
        result.append(errorText() + " ");
        if (detail instanceof Throwable) {
            String detailMessage;
            if ((detailMessage = ((Throwable)detail).getMessage()) != null)
                result.append("\n- " + detailMessage);
        }
        else if (detail != null)
            result.append("\n- " + detail.toString());
        return result.toString();
    }

    private static String getPrefix() {
        return "ISL";
    }

    public static ServiceException wrap(int errorCode, Throwable e) {
        // An existing ServiceException is returned as is, keeping its own code; anything else has
        // its stack trace printed and is wrapped under errorCode.
        if (e instanceof ServiceException) return (ServiceException)e;
        e.printStackTrace();
        return new ServiceException(errorCode, e);
    }
}

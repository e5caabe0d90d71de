package jec.framework.common.exception;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 * Super class of application exceptions.  All non-application exceptions
 * thrown by the underlying java runtime shall be caught and wrapped in a Bn2Exception 
 * before being re-thrown from the public interface.
 */
public class Bn2Exception extends Exception {
    /**
     * The cause is kept in this field rather than passed to Throwable, and getCause is overridden
     * to return it, so this field is the only cause callers or stack printing will see.
     */
    protected Throwable m_thrCause = null;

    /**
     * Constructs an <code>Bn2Exception</code> with the specified error message
     * @param a_sMessage the error message for this exception
     **/
    public Bn2Exception(String a_sMessage) {
        super(a_sMessage);
    }

    /**
     * Constructs an <code>Bn2Exception</code> with the specified error message and cause.
     * The cause is the exception that caused this exception to be thrown.
     * @param a_sMessage the error message for this exception
     * @param a_thrCause the exception that caused this exception to be thrown
     */
    public Bn2Exception(String a_sMessage, Throwable a_thrCause) {
        super(a_sMessage);
        m_thrCause = a_thrCause;
    }
    
    /**
     * Access exposed for subclasses.
     **/
    protected Bn2Exception() {}

    /**
     * Returns a Throwable that specifies this exception's cause.
     * @return a Throwable, specifying the exception that caused this exception.
     */
    public Throwable getCause() {
        return m_thrCause;
    }

    /**
     * Gets the error message associated with this exception and any "cause" exception.
     * @return the error message associated with this exception and any "cause" exception
     **/
    public String getMessage() {
        // If a cause is present and the message is null, the result begins with the text "null".
        String sCause = super.getMessage();
        if (m_thrCause != null) {
            // The cause's whole stack trace is appended, so the message runs over many lines.
            // Without a cause the plain message is returned.
            String sStackTrace = getStackTrace(m_thrCause);
            if (sStackTrace == null || sStackTrace.length()==0)
                sStackTrace = m_thrCause.getClass().getName() + ":" + m_thrCause.getMessage();
            sCause = sCause + " cause-> " + sStackTrace;
        }
        return sCause;
    }

    /**
     * Creates a printable description of this exception and its cause.
     * @return the description of this exception followed by the stack trace of its cause
     */
    public String toString() {
        // Throwable.toString puts this exception's class name in front of the message.
        String sCause = super.toString();
        if (m_thrCause != null) {
            String sStackTrace = getStackTrace(m_thrCause);
            if (sStackTrace == null || sStackTrace.length()==0)
                sStackTrace = m_thrCause.getClass().getName() + ":" + m_thrCause.toString();
            sCause = sCause + " cause-> " + sStackTrace;
        }
        return sCause;
    }

    /**
     * Helper method that returns a Throwables stack trace as a string.
     * @param a_thr the Throwable whose stack trace will be extracted and stringified.
     * @return the stack trace of a_thr as a String.
     */
    public static String getStackTrace(Throwable a_thr) {
        ByteArrayOutputStream outTrace = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(outTrace);
        a_thr.printStackTrace(writer);
        // Closing the writer flushes its buffer into the byte stream. Reading before that can give
        // an empty or partial trace.
        writer.close();
        return outTrace.toString();
    }
}

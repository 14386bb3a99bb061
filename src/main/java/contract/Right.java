/*
 * Defines the two rights as shared instances, CALL and PUT, each pairing a code with a name, and
 * provides lookups from a boolean or from a code string.
 */
package contract;

import lang.CL;

public class Right {
    public static final Right CALL = new Right( "CALL", CL.get( CL.CALL));
    public static final Right PUT = new Right( "PUT", CL.get( CL.PUT));
    public static final Right []ALL = { CALL, PUT };

    public String m_code;
    public String m_name;

    public Right(String code, String name) {
        m_code = code;
        m_name = name;
    }

    public static boolean isCall(String right) {
        // Compares against the "CALL" code case-sensitively, so null or "call" gives false.
        return CALL.code().equals( right );
    }

    @Override
    public String toString() {
        return "Right[" + m_code + "]"; // NON-NLS
    }

    public static Right get(boolean isCall) {
        return (isCall ? CALL : PUT);
    }

    /** @return right code - CALL or PUT */
    public String code() {
        return m_code;
    }

    /** @return name of the right */
    public String name() {
        return m_name;
    }

}

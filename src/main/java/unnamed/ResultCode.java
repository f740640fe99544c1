/*
 * Four outcome codes; allValues returns a fresh array of them in declaration order.
 */
package unnamed;

public enum ResultCode {
    SUCCESS, FAILURE, JAILBREAK_FAILURE, TIMEOUT;
    public static ResultCode[] allValues() { return new ResultCode[] { SUCCESS, FAILURE, JAILBREAK_FAILURE, TIMEOUT }; }
}

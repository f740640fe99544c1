/*
 * Declares no members of its own; it only names a subtype of cq.b.
 */
package unnamed;

public interface ReplyHandler extends cq.b {}

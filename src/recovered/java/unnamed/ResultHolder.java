/*
 * The constructor ignores its parent and keeps no state; it only reads Scope0.resultHolder into a
 * local.
 */
package unnamed;

public final class ResultHolder {
    public ResultHolder(Resource parent) {
        ResultHolder holder = Scope0.resultHolder;
    }
}

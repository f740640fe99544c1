/*
 * getMutableFieldSet replaces fieldSet with a clone whenever fieldSet.l() is true, then returns
 * the current set.
 */
package unnamed;

public abstract class ProtoBuilderBase extends jg4 implements uh4 {
    protected uf4 fieldSet = uf4.e();

    public final uf4 getMutableFieldSet() {
        if (this.fieldSet.l()) {
            this.fieldSet = this.fieldSet.clone();
        }
        return this.fieldSet;
    }
}

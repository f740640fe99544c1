/*
 * Step that runs a stored suspend function against a flow collector and a disposable.
 */
package unnamed;

public abstract class SuspendingBlock extends SuspendStep {
    public final SuspendFunction block;

    public SuspendingBlock(SuspendFunction suspendFunction, ContinuationContext continuationContext, int i, Origin origin) {
        super(continuationContext, i, origin);
        this.block = suspendFunction;
    }

    public static Object runBlock(SuspendingBlock suspendingBlock, FlowCollector flowCollector, Disposable disposable) {
        Object objInvoke = suspendingBlock.block.invoke(flowCollector, disposable);
        // The coroutine-suspended marker is passed back unchanged so the caller suspends; any
        // other result is replaced by UNIT.
        return objInvoke == CoroutineState.getCoroutineSuspended() ? objInvoke : TraceName.UNIT;
    }

    @Override
    public Object invoke(FlowCollector flowCollector, Disposable disposable) {
        return runBlock(this, flowCollector, disposable);
    }

    @Override
    public String toString() {
        // Prints as "block[" plus the block, "] -> " and the superclass text.
        return "block[" + this.block + "] -> " + super.toString();
    }
}

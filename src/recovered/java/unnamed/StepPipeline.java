/*
 * Builds its pipeline on construction: configure(1), then IntStep(2), ConcatStep and IntStep(1),
 * chained in that order.
 */
package unnamed;

public class StepPipeline extends PipelineBase {
    public StepPipeline() {
        setUpPipeline();
    }

    public final void setUpPipeline() {
        configure(1);
        then(new IntStep(2))
            .then(new ConcatStep())
            .then(new IntStep(1));
    }
}

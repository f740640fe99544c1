/*
 * Casts its input to QueryRunner and runs execute in DEFAULT mode with two null arguments.
 */
package unnamed;

public final class ResultFetcher implements Mapper {

    @Override
    public final Object apply(Object object) {
        return ((QueryRunner) object).execute(QueryRunner.QueryMode.DEFAULT, null, null);
    }
}

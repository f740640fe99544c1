package unnamed;

/**
 * Keeps a running byte count and a limit for reading encoded message fields.
 */
public final class CodedInputReader extends CodedInput {

    public int bufferSize;
    public int currentLimit = Integer.MAX_VALUE;
    public int totalBytesRetired = 0;


    public CodedInputReader(
            byte[] buffer, int off, int len, boolean immutable, ReadOptions readOptions) {
        super(null);
    }


    /**
     * Resets {@code currentLimit} to zero and folds the buffered size into the retired byte count.
     *
     * @return The old limit.
     */
    public final int pushLimit(int byteLimit) {
        final int oldLimit = currentLimit;
        currentLimit = 0;

        totalBytesRetired += bufferSize;

        if (totalBytesRetired > 0) {
            bufferSize = totalBytesRetired;
            totalBytesRetired = 0;
        } else {
            bufferSize = 0;
        }

        return oldLimit;
    }

}

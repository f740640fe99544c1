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
     * Sets {@code currentLimit} to {@code byteLimit} and keeps the buffered bytes past it aside in
     * the retired byte count until the limit is popped.
     *
     * @return The old limit.
     */
    public final int pushLimit(int byteLimit) {
        final int oldLimit = currentLimit;
        currentLimit = byteLimit;

        bufferSize += totalBytesRetired;

        if (bufferSize > currentLimit) {
            totalBytesRetired = bufferSize - currentLimit;
            bufferSize = currentLimit;
        } else {
            totalBytesRetired = 0;
        }

        return oldLimit;
    }

}

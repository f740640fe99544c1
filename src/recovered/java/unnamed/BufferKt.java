/*
 * Helpers over a BufferSource whose segments form a circular linked list. They attach a segment
 * reference, read one line ended by LF or CRLF, and match the buffered bytes against an
 * OptionsTrie. select only reads bytes and never skips them. It walks the segments from head,
 * treats a return to head as the end of data, and yields a matched option index, or -1 or -2 when
 * nothing matches or the data runs short.
 */
package unnamed;

public abstract class BufferKt {
    /**
     * Lowercase hex digits built from the sixteen-character string.
     */
    public static final byte[] HEX_DIGITS = HexCodec.toBytes("0123456789abcdef");

    public static final BufferSource.BufferSegmentRef attach(BufferSource bufferSource, BufferSource.BufferSegmentRef bufferSegmentRef) {
        // A claimed reference is bound only once; one that already has a source is reported and
        // yields null instead of being rebound.
        BufferSource.BufferSegmentRef cursor = BufferPool.claim(bufferSegmentRef);
        if (cursor.source == null) {
            cursor.source = bufferSource;
            cursor.attached = true;
            return cursor;
        }
        Diagnostics.report("already attached to a buffer");
        return null;
    }

    public static final byte[] getHexDigits() {
        return HEX_DIGITS;
    }

    public static final String readUtf8Line(BufferSource bufferSource, long range) {
        // range is the index of the line's ending LF, and a CR just before it is dropped from the
        // text. Example: bytes "ab\r\n" with range 3 read "ab", then skip the CR and LF.
        if (range > 0 && bufferSource.byteAt(range - 1) == 13) {
            String line = bufferSource.readUtf8(range - 1);
            bufferSource.skip(2L);
            return line;
        }
        // For a plain LF ending, read range bytes and consume the one terminator byte.
        String line = bufferSource.readUtf8(range);
        bufferSource.skip(1L);
        return line;
    }

    // Walks the options trie over the buffered bytes; negative entries scan a run of bytes,
    // non-negative entries select one of several byte choices.
    public static final int select(BufferSource bufferSource, OptionsTrie optionsTrie, boolean selectTruncated) {
        BufferSegment head = bufferSource.head;
        if (head == null) {
            // An empty buffer matches nothing: -2 when truncation is reported, else -1.
            return selectTruncated ? -2 : -1;
        }
        byte[] data = head.data;
        int pos = head.pos;
        int limit = head.limit;
        int[] trie = optionsTrie.getTrie();
        BufferSegment segment = head;
        // Option index of the last node whose prefix already completed an option; returned when a
        // later byte mismatches.
        int prefixIndex = -1;
        int triePos = 0;
        navigate:
        while (true) {
            // Each node opens with two ints: a negative scan length or a choice count, then the
            // option index completed at this node, or -1.
            int scanOrSelect = trie[triePos];
            int possiblePrefixIndex = trie[triePos + 1];
            triePos += 2;
            if (possiblePrefixIndex != -1) {
                prefixIndex = possiblePrefixIndex;
            }
            if (segment == null) {
                break;
            }
            int nextStep;
            int nextPos;
            if (scanOrSelect < 0) {
                // A scan node of -n is followed by n bytes that must all match in order, then one
                // next-step entry.
                int scanLimit = triePos + scanOrSelect * -1;
                while (true) {
                    nextPos = pos + 1;
                    int b = data[pos] & 255;
                    int nextTriePos = triePos + 1;
                    if (b != trie[triePos]) {
                        return prefixIndex;
                    }
                    boolean scanComplete = nextTriePos == scanLimit;
                    // Crossing a segment end moves to the next segment; coming back round to head
                    // means the buffer is used up.
                    if (nextPos == limit) {
                        segment = segment.next;
                        nextPos = segment.pos;
                        data = segment.data;
                        limit = segment.limit;
                        if (segment == head) {
                            if (!scanComplete) {
                                // Data ran out mid-scan, so the result depends on selectTruncated.
                                break navigate;
                            }
                            segment = null;
                        }
                    }
                    if (scanComplete) {
                        nextStep = trie[nextTriePos];
                        break;
                    }
                    pos = nextPos;
                    triePos = nextTriePos;
                }
            } else {
                nextPos = pos + 1;
                int b = data[pos] & 255;
                // A select node of n is followed by n candidate bytes, then n next-step entries.
                // Example: with n = 2, a match on the second candidate reads its step two ints
                // after that candidate.
                int selectLimit = triePos + scanOrSelect;
                while (true) {
                    if (triePos == selectLimit) {
                        return prefixIndex;
                    }
                    if (b == trie[triePos]) {
                        nextStep = trie[triePos + scanOrSelect];
                        if (nextPos == limit) {
                            segment = segment.next;
                            nextPos = segment.pos;
                            data = segment.data;
                            limit = segment.limit;
                            if (segment == head) {
                                segment = null;
                            }
                        }
                        break;
                    }
                    triePos++;
                }
            }
            // A non-negative step is the matched option's index; a negative step -p continues at
            // trie position p.
            if (nextStep >= 0) {
                return nextStep;
            }
            triePos = -nextStep;
            pos = nextPos;
        }
        // Reached when the buffer ended while the trie still needed bytes.
        return selectTruncated ? -2 : prefixIndex;
    }

    public static int selectDefault(BufferSource bufferSource, OptionsTrie optionsTrie, boolean selectTruncated, int mask, Object marker) {
        // Bit value 2 of mask resets selectTruncated to false before delegating.
        if ((mask & 2) != 0) {
            selectTruncated = false;
        }
        return select(bufferSource, optionsTrie, selectTruncated);
    }
}

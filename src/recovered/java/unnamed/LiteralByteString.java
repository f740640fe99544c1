/*
 * Byte sequence backed by one byte array whose content starts at getOffset(), which is 0 here but
 * can be overridden. The constructor keeps the caller's array itself, so later writes to that
 * array change this sequence. Equality, decoding, UTF-8 checks and writing all read the range from
 * getOffset() for size() bytes. Comparison with another LiteralByteString walks both arrays
 * directly, while other sequence types are compared through substring or their own equals.
 */
package unnamed;

import java.nio.charset.Charset;

public class LiteralByteString extends LeafByteSequence {
    public final byte[] bytes;

    public LiteralByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public byte byteAt(int index) {
        return this.bytes[index];
    }

    @Override
    public int size() {
        return this.bytes.length;
    }

    public int getOffset() {
        return 0;
    }

    @Override
    public final int partialHash(int i, int i2, int i3) {
        return Utf8Utils.partialHash(i, this.bytes, getOffset(), i3);
    }

    @Override
    public final boolean equalsRange(ByteSequence byteSequence, int i, int i2) {
        if (i2 > byteSequence.size()) {
            int size = size();
            StringBuilder sb = new StringBuilder(40);
            sb.append("Length too large: ");
            sb.append(i2);
            sb.append(size);
            throw new IllegalArgumentException(sb.toString());
        }
        if (i2 > byteSequence.size()) {
            int otherSize = byteSequence.size();
            StringBuilder sb2 = new StringBuilder(59);
            sb2.append("Ran off end of other: 0, ");
            sb2.append(i2);
            sb2.append(", ");
            sb2.append(otherSize);
            throw new IllegalArgumentException(sb2.toString());
        }
        if (!(byteSequence instanceof LiteralByteString)) {
            return byteSequence.substring(0, 0 + i2).equals(substring(0, i2));
        }
        LiteralByteString literalByteString = (LiteralByteString) byteSequence;
        byte[] thisBytes = this.bytes;
        byte[] otherBytes = literalByteString.bytes;
        int offset = getOffset() + i2;
        // With length 3 and both offsets 0, it compares index pairs (0,0), (1,1) and (2,2), and
        // stops at the first byte that differs.
        for (int offset2 = getOffset(), otherOffset = literalByteString.getOffset(); offset2 < offset; offset2++, otherOffset++) {
            if (thisBytes[offset2] != otherBytes[otherOffset]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final String decodeString(Charset charset) {
        return new String(this.bytes, getOffset(), size(), charset);
    }

    @Override
    public final boolean isValidUtf8() {
        int offset = getOffset();
        // The end index is offset plus size: offset 0 and size 5 check indexes 0 to 4.
        return Utf8Validator.isValid(this.bytes, offset, size() + offset);
    }

    @Override
    public final ByteSequence substring(int i, int i2) {
        int length = ByteSequence.checkRange(0, i2, size());
        // A zero length yields the shared EMPTY instead of a new wrapper.
        return length == 0 ? ByteSequence.EMPTY : new BoundedByteSequence(this.bytes, getOffset(), length);
    }

    @Override
    public final void writeTo(ByteSink sink) {
        sink.write(this.bytes, getOffset(), size());
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ByteSequence)) {
            return false;
        }
        if (size() != ((ByteSequence) obj).size()) {
            return false;
        }
        if (size() == 0) {
            return true;
        }
        // Other sequence types decide equality themselves, with this object as the argument.
        if (!(obj instanceof LiteralByteString)) {
            return obj.equals(this);
        }
        LiteralByteString literalByteString = (LiteralByteString) obj;
        int hash = peekHashCode();
        int otherHash = literalByteString.peekHashCode();
        // A hash of 0 on either side rules nothing out, so only two nonzero, different hashes
        // return false without comparing bytes.
        if (hash == 0 || otherHash == 0 || hash == otherHash) {
            return equalsRange(literalByteString, 0, size());
        }
        return false;
    }
}

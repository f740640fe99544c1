/*
 * Holds a message's default instance, info string and object array, and decodes a flags int from
 * the start of the info string. Flag bit 1 selects the syntax kind, and bit 2 marks a message set.
 */
package unnamed;

public final class ProtoMessageInfo implements MessageInfoSource {
    public final MessageSchema2 defaultInstance;
    public final String info;
    public final Object[] objects;
    public final int flags;

    public ProtoMessageInfo(MessageSchema2 defaultInstance, String info, Object[] objects) {
        this.defaultInstance = defaultInstance;
        this.info = info;
        this.objects = objects;
        // Flags are packed into leading chars, 13 bits per char at or above 0xD800.
        char first = info.charAt(0);
        // info must be non-empty; a leading char below 0xD800 is the whole flag value.
        if (first < 55296) {
            this.flags = first;
            return;
        }
        // Example: leading chars 0xD801 then 0x0002 give value 0xD801 & 0x1FFF = 1, then flags = 1
        // | (2 << 13) = 16385. A string holding only chars at or above 0xD800 runs past its end
        // and throws.
        int value = first & 8191;
        int shift = 13;
        int index = 1;
        while (true) {
            int nextIndex = index + 1;
            char next = info.charAt(index);
            if (next < 55296) {
                this.flags = value | (next << shift);
                return;
            } else {
                value |= (next & 8191) << shift;
                shift += 13;
                index = nextIndex;
            }
        }
    }

    @Override
    public MessageSchema2 getDefaultInstance() {
        return this.defaultInstance;
    }

    public String getInfo() {
        return this.info;
    }

    public Object[] getObjects() {
        return this.objects;
    }

    @Override
    public int getSyntax() {
        return (this.flags & 1) == 1 ? SyntaxKind.FLAG_SET : SyntaxKind.FLAG_CLEAR;
    }

    @Override
    public boolean isMessageSet() {
        return (this.flags & 2) == 2;
    }
}

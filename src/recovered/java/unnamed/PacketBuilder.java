/*
 * Gathers packet fields through chained setters that store values unchanged, and build passes all
 * five to the Packet constructor. Unset fields stay null or 0, and the payload array is kept by
 * reference, not copied here.
 */
package unnamed;

public final class PacketBuilder {
    public byte[] payload;
    public long timestamp;
    public ImageSize format;
    public int kind;
    public int priority;

    public final Packet build() {
        return new Packet(payload, timestamp, format, kind, priority);
    }

    public final PacketBuilder setPayload(byte[] payload) {
        this.payload = payload;
        return this;
    }

    // The kind is set to the given argument
    public final PacketBuilder setKind(int kind) {
        this.kind = kind;
        return this;
    }

    public final PacketBuilder setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public final PacketBuilder setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public final PacketBuilder setFormat(ImageSize format) {
        this.format = format;
        return this;
    }

    public PacketBuilder() {
    }
}

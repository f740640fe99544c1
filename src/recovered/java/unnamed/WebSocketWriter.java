/*
 * Writes WebSocket frames as laid out in RFC 6455 into a sink's buffer. writeFrame sends control
 * frames (close, ping, pong) of at most 125 bytes and flushes them. writeMessageFrame stages data
 * in messageBuffer, optionally deflates it, writes the header with 7-, 16- or 64-bit length, masks
 * it for clients and then emits. sendClose sets closed, after which both writers only log and
 * return.
 */
package unnamed;

import java.io.Closeable;
import java.io.EOFException;
import java.util.Random;

public final class WebSocketWriter implements Closeable {

    public final boolean client;
    public boolean closed;
    public FrameDeflater deflater;
    public final boolean directDeflate;
    public final boolean deflaterOption;
    public final byte[] maskKey;
    public final BufferSource.BufferSegmentRef maskCursor;
    public final Random random;
    public final ByteSink sink;
    public final BufferSource sinkBuffer;
    public final BufferSource messageBuffer;
    /**
     * Data smaller than this many uncompressed bytes is sent uncompressed even when deflate is
     * enabled.
     */
    public final long minimumDeflateSize;

    public WebSocketWriter(boolean isClient, ByteSink sink, Random random,
                           boolean perMessageDeflate, boolean deflaterOption, long minimumDeflateSize) {
        sink.getClass();
        random.getClass();
        this.client = isClient;
        this.sink = sink;
        this.random = random;
        this.directDeflate = perMessageDeflate;
        this.deflaterOption = deflaterOption;
        this.minimumDeflateSize = minimumDeflateSize;
        this.messageBuffer = new BufferSource();
        this.sinkBuffer = sink.buffer();
        // Client frames must be masked, so only clients get a four-byte key, refilled with fresh
        // random bytes for every frame.
        this.maskKey = isClient ? new byte[4] : null;
        this.maskCursor = isClient ? new BufferSource.BufferSegmentRef() : null;
    }

    /**
     * The payload is empty when code is 0 and reason is null; otherwise it is the code as two
     * bytes followed by the reason, so code 1000 with a 3-byte reason gives a 5-byte payload. A
     * zero code skips validation but is still written when a reason is present.
     */
    public final void sendClose(int code, ByteSequence reason) throws EOFException {
        ByteSequence payload = ByteSequence.EMPTY;
        if (code != 0 || reason != null) {
            if (code != 0) {
                CloseCodeValidator.INSTANCE.checkCloseCode(code);
            }
            BufferSource buf = new BufferSource();
            buf.writeShort(code);
            if (reason != null) {
                buf.writeBytes(reason);
            }
            payload = buf.readBytes();
        }
        try {
            writeFrame(8, payload);
        } finally {
            this.closed = true;
        }
    }

    public final void writeFrame(int opcode, ByteSequence payload) {
        if (this.closed) {
            AppLog.log("closed");
            return;
        }
        int length = payload.size();
        // A control frame's length must fit the 7-bit field; larger payloads go to
        // Precondition.check and are not written.
        if (length <= 125L) {
            // 0x80 is the FIN bit, since control frames are sent in one piece.
            this.sinkBuffer.writeByte(opcode | 0x80);
            BufferSource buffer;
            if (this.client) {
                // The high bit of the length byte is the mask flag.
                this.sinkBuffer.writeByte(length | 0x80);
                Random random = this.random;
                byte[] keyOrNull = this.maskKey;
                keyOrNull.getClass();
                random.nextBytes(keyOrNull);
                this.sinkBuffer.write(this.maskKey);
                if (length > 0) {
                    // Remembers where the payload starts, so masking covers only the payload and
                    // not the header or key.
                    long size = this.sinkBuffer.size();
                    this.sinkBuffer.writeBytes(payload);
                    BufferSource source = this.sinkBuffer;
                    BufferSource.BufferSegmentRef refOrNull = this.maskCursor;
                    refOrNull.getClass();
                    source.attachCursor(refOrNull);
                    this.maskCursor.seek(size);
                    // Masks the payload in place inside sinkBuffer, from the recorded offset to
                    // the end.
                    CloseCodeValidator.INSTANCE.unmaskPayload(this.maskCursor, this.maskKey);
                    this.maskCursor.close();
                }
            } else {
                buffer = this.sinkBuffer;
                buffer.writeByte(length);
                this.sinkBuffer.writeBytes(payload);
            }
            this.sink.flush();
        } else {
            Precondition.check("Payload size must be less than or equal to 125");
        }
    }

    public final void writeMessageFrame(int opcode, ByteSequence data) {
        data.getClass();
        if (this.closed) {
            AppLog.log("closed");
            return;
        }
        this.messageBuffer.writeBytes(data);
        int controlByte = 0x80 | opcode;
        if (this.directDeflate && data.size() >= this.minimumDeflateSize) {
            if (this.deflater == null) {
                this.deflater = new FrameDeflater(this.deflaterOption);
            }
            this.deflater.deflate(this.messageBuffer);
            // 0xc0 sets both FIN and RSV1, which marks the message as compressed.
            controlByte = 0xc0 | opcode;
        }
        // Measures the length after any compression, because that is what goes on the wire.
        long byteCount = this.messageBuffer.size();
        this.sinkBuffer.writeByte(controlByte);
        int maskFlag = this.client ? 128 : 0;
        // A length up to 125 fits the second byte; for example 300 bytes is written as 126 plus a
        // 2-byte length, and 70000 bytes as 127 plus an 8-byte length.
        if (byteCount <= 125L) {
            this.sinkBuffer.writeByte(maskFlag | (int) byteCount);
        } else if (byteCount <= 65535L) {
            this.sinkBuffer.writeByte(126 | maskFlag);
            this.sinkBuffer.writeShort((int) byteCount);
        } else {
            this.sinkBuffer.writeByte(maskFlag | 0x7f);
            this.sinkBuffer.writeLong(byteCount);
        }
        if (this.client) {
            Random random = this.random;
            byte[] keyOrNull = this.maskKey;
            keyOrNull.getClass();
            random.nextBytes(keyOrNull);
            this.sinkBuffer.write(this.maskKey);
            if (byteCount > 0) {
                BufferSource source = this.messageBuffer;
                BufferSource.BufferSegmentRef refOrNull = this.maskCursor;
                refOrNull.getClass();
                source.attachCursor(refOrNull);
                // Masking starts at offset 0 because messageBuffer holds only this message's
                // payload.
                this.maskCursor.seek(0L);
                CloseCodeValidator.INSTANCE.unmaskPayload(this.maskCursor, this.maskKey);
                this.maskCursor.close();
            }
        }
        this.sinkBuffer.writeFrom(this.messageBuffer, byteCount);
        this.sink.emit();
    }

    @Override
    public void close() {
        if (this.deflater != null) {
            this.deflater.close();
        }
    }

    /**
     * Opcode 9 is ping.
     */
    public final void writePing(ByteSequence payload) {
        payload.getClass();
        writeFrame(9, payload);
    }

    /**
     * Opcode 10 is pong.
     */
    public final void writePong(ByteSequence payload) {
        payload.getClass();
        writeFrame(10, payload);
    }
}

/*
 * Produces EncodedTransport objects for a fixed set of encodings; every transport shares the same
 * event batch and transport sink.
 */
package unnamed;

import java.util.Set;

public final class EncodingFactory implements Factory {
	public final Set supportedEncodings;
	public final EventBatch transformer;
	public final TransportSink encoder;

	public EncodingFactory(Set set, EventBatch eventBatch, TransportSink transportSink) {
		this.supportedEncodings = set;
		this.transformer = eventBatch;
		this.encoder = transportSink;
	}

	@Override
	public ResultCallback create(String str, Class cls, Encoding encoding, PayloadTransformer payloadTransformer) {
		// An unsupported encoding is reported, together with the supported set, through
		// ArgumentErrors.report; if that call returns, the caller gets null instead of a
		// transport.
		if(this.supportedEncodings.contains(encoding)) {
			return new EncodedTransport(this.transformer, str, encoding, payloadTransformer, this.encoder);
		}
		ArgumentErrors.report("%s is not supported byt this factory. Supported encodings are: %s.", new Object[]{encoding, this.supportedEncodings});
		return null;
	}
}

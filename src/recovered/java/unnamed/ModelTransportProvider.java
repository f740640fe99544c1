/*
 * Asks the stored factory for a transport on every get call, for byte-array payloads under the
 * "proto" encoding and the shared PayloadTransformer.
 */
package unnamed;

public final class ModelTransportProvider implements Provider {

    public final Factory transport;

    public ModelTransportProvider(Factory factory) {
        this.transport = factory;
    }

    @Override
    public final Object get() {
        Factory factory = this.transport;
        TransportEncoding encoding = TransportEncoding.of("proto");
        PayloadTransformer transformer = PayloadTransformer.INSTANCE;
        return factory.getTransport("FIREBASE_ML_SDK", byte[].class, encoding, transformer);
    }
}

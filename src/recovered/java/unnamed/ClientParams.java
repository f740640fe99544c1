/*
 * Holds three values, a client, a request code and a callback, copied out of a z85 builder when
 * constructed and exposed through getters.
 */
package unnamed;

public final class ClientParams {
    public final f95 client;
    public final h56 callback;
    public final Integer requestCode;

    public ClientParams(z85 builder, i95 request) {
        this.client = z85.d(builder);
        this.requestCode = z85.g(builder);
        this.callback = z85.f(builder);
    }

    public final f95 getClient() {
        return this.client;
    }

    public final h56 getCallback() {
        return this.callback;
    }

    public final Integer getRequestCode() {
        return this.requestCode;
    }
}

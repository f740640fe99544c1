/*
 * handle receives a PendingRequest, which carries an hz1 request and produces a12 results.
 */
package unnamed;

public interface RequestHandler {

    a12 handle(PendingRequest call);

    interface PendingRequest {

        a12 process(hz1 request);

        hz1 getRequest();

        qf call();
    }
}

/*
 * Single-method resolver interface with three shared constants: the Companion holder, EMPTY, which
 * always returns null, and DEFAULT, built from us0.
 */
package unnamed;

public interface ResultResolver {
    final class Holder {
        public static final Holder INSTANCE = new Holder();

        public static final class EmptyResolver implements ResultResolver {
            @Override
            public hz1 resolve(l22 input, a12 response) {
                // getClass on a null response throws NullPointerException, so EMPTY still rejects
                // a null response.
                response.getClass();

                return null;
            }
        }
    }

    Holder Companion = Holder.INSTANCE;

    ResultResolver EMPTY = new Holder.EmptyResolver();

    ResultResolver DEFAULT = new us0(null, 1, null);

    hz1 resolve(l22 request, a12 response);
}

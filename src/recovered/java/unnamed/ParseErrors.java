/*
 * Never returns normally: always throws a DecodeException that starts "Failed parsing '", is
 * followed by the three values, and keeps the given cause.
 */
package unnamed;

public final class ParseErrors {
	public static void failParse(Object obj, Object obj2, Object obj3, Throwable th) {
		StringBuilder sb = new StringBuilder("Failed parsing '");
		sb.append(obj);
		sb.append(obj2);
		sb.append(obj3);
		throw new DecodeException(sb.toString(), th);
	}
}

/*
 * An immutable pair of an int exception type and an r44, exposed through the accessors a and b.
 * equals, hashCode and toString are built from those two fields.
 */
package unnamed;

public final class ExceptionStatus extends e94 {
    public final int exceptionType;
    public final r44 remoteException;

    public ExceptionStatus(int exceptionType, r44 remoteException) {
        this.exceptionType = exceptionType;
        this.remoteException = remoteException;
    }

    @Override
    public final int a() {
        return exceptionType;
    }

    @Override
    public final r44 b() {
        return remoteException;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Any e94 can compare equal, not only this class, because the check goes through its a()
        // and b() accessors. remoteException must be non-null here and in hashCode and toString.
        if (obj instanceof e94) {
            e94 that = (e94) obj;
            if (exceptionType == that.a() && remoteException.equals(that.b())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Combines the type with the remote exception's hash, so two ExceptionStatus objects that
        // are equal under equals share a hash.
        return ((exceptionType ^ 1000003) * 1000003) ^ remoteException.hashCode();
    }

    @Override
    public final String toString() {
        String remoteStr = remoteException.toString();
        StringBuilder sb = new StringBuilder();
        sb.append("VkpStatus{exceptionType=");
        sb.append(exceptionType);
        sb.append(", remoteException=");
        sb.append(remoteStr);
        sb.append("}");
        return sb.toString();
    }
}

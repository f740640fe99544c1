package unnamed;

/**
 * Holds a RemovalReason and prints it as Removed[reason].
 */
public final class Removed {
    public final RemovalReason removal;

    public Removed(RemovalReason removal) {
        this.removal = removal;
    }

    public String toString() {
        return "Removed[" + this.removal + ']';
    }
}

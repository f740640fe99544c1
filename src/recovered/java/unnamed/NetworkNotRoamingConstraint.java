/*
 * Constraint with id 7 that applies to work requiring a not-roaming network. meetsCriteria selects
 * the work specs this constraint governs, and matchesObject casts each tracked value to
 * NetworkStatus and checks it.
 */
package unnamed;

public final class NetworkNotRoamingConstraint extends BaseConstraint {
    public static final Factory FACTORY = new Factory();
    public static final String trackerName;
    public final int constraintId;

    static {
        // Computed once when the class loads.
        trackerName = Logger.tagWithPrefix("NetworkNotRoamingCtrlr");
    }

    public NetworkNotRoamingConstraint(StateTracker stateTracker) {
        super(stateTracker);
        this.constraintId = 7;
    }

    @Override
    public int getConstraintId() {
        return this.constraintId;
    }

    @Override
    public boolean meetsCriteria(WorkItemSpec workSpec) {
        // Only specs whose required network type is exactly NOT_ROAMING are selected.
        return workSpec.constraints.getRequiredNetworkType() == NetworkRequirement.NOT_ROAMING;
    }

    @Override
    public boolean matchesObject(Object value) {
        return this.isConnectionValid((NetworkStatus)value);
    }

    /**
     * Returns false only for a status that is both connected and not roaming. A connected roaming
     * network or any disconnected one gives true.
     */
    public boolean isConnectionValid(NetworkStatus status) {
        boolean result;
        if (status.isConnected() && status.isNotRoaming()) {
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    public static final class Factory {
    }
}

/*
 * Stand-in for the XXPermissions-style grant result (see PermissionRequester): built from the permissions a
 * request left denied.
 */
package unnamed;

import java.util.List;

public final class GrantResult {
    private final List<?> denied;

    private GrantResult(List<?> denied) {
        this.denied = denied;
    }

    public static GrantResult from(List<?> denied) {
        return new GrantResult(denied);
    }

    public boolean allGranted() {
        return denied == null || denied.isEmpty();
    }
}

/*
 * Two constants, one for requesting permissions and one for starting an activity.
 */
package unnamed;

public enum PermissionAction {
    REQUEST_PERMISSIONS,
    START_ACTIVITY
}

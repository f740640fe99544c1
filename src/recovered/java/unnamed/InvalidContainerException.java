/*
 * Fragment violation for adding a fragment to a container other than FragmentContainerView; it
 * keeps the container and names both in the message.
 */
package unnamed;

import android.view.ViewGroup;

public final class InvalidContainerException extends FragmentViolation {
   public final ViewGroup container;

   public InvalidContainerException(FragmentBase fragment, ViewGroup container) {
      super(fragment, "Attempting to add fragment " + fragment + " to container " + container + " which is not a FragmentContainerView");
      this.container = container;
   }
}

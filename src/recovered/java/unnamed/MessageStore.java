/*
 * Looks up messages by key and registers one callback.
 */
package unnamed;

import java.util.List;

public interface MessageStore {
  List findByKey(String key);
  void setCallback(MessageCallback callback);
}

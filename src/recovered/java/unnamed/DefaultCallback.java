/*
 * Shared stateless handler that forwards each payload to PayloadProcessor.process.
 */
package unnamed;

public final class DefaultCallback implements PayloadHandler {
  public static final DefaultCallback INSTANCE = new DefaultCallback();
  
  public static PayloadHandler getInstance() {
    return INSTANCE;
  }
  
  @Override
  public void handle(EventPayload eventData) {
    PayloadProcessor.process(eventData);
  }
}

/*
 * Empty abstract base that gives subclasses the MessageLite type.
 */
package unnamed;

public abstract class AbstractLiteMessage implements MessageLite {

}

/*
 * Abstract subclass of yy1 with no members of its own.
 */
package unnamed;

public abstract class zt extends yy1 {}

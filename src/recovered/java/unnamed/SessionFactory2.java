/*
 * One-method factory that turns an xu source and an enabled flag into a Filter.
 */
package unnamed;

public interface SessionFactory2 {
    Filter create(xu source, boolean enabled);
}

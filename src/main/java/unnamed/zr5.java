/*
 * Declares one method returning an int and nothing else.
 */
package unnamed;

public interface zr5 {

    int zza();
}

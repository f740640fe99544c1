/*
 * Declares a writer of values keyed by field number. Every method except getFieldNumber takes the
 * field number first, followed by a scalar, a String, a ByteSequence, an Object, a Map or a List.
 * Most list methods also take a boolean packed flag. G and K pair a list with an e85 schema, and N
 * and Q pair an Object with one.
 */
package unnamed;

import java.util.List;
import java.util.Map;

public interface CodedWriter {
    void B(int fieldNumber, long value);

    void writeDouble(int fieldNumber, double value);

    void writeFloat(int fieldNumber, float value);

    void E(int fieldNumber, int value);

    void F(int fieldNumber, long value);

    void G(int fieldNumber, List value, e85 schema);

    /**
     * H and M take only a field number and no value.
     */
    void H(int fieldNumber);

    /**
     * The only method that takes a Map; an x45 argument travels with it.
     */
    void writeMap(int fieldNumber, x45 metadata, Map map);

    void writeBool(int fieldNumber, boolean value);

    void K(int fieldNumber, List value, e85 schema);

    int getFieldNumber();

    void M(int fieldNumber);

    void N(int fieldNumber, Object value, e85 schema);

    void O(int fieldNumber, int value);

    void P(int fieldNumber, long value);

    void Q(int fieldNumber, Object value, e85 schema);

    void writeBytes(int fieldNumber, ByteSequence value);

    void b(int fieldNumber, List value, boolean packed);

    void c(int fieldNumber, List value, boolean packed);

    void d(int fieldNumber, int value);

    void e(int fieldNumber, List value, boolean packed);

    void f(int fieldNumber, long value);

    void g(int fieldNumber, List value, boolean packed);

    void i(int fieldNumber, List value, boolean packed);

    void j(int fieldNumber, List value, boolean packed);

    void k(int fieldNumber, List value, boolean packed);

    void l(int fieldNumber, int value);

    void m(int fieldNumber, long value);

    void writeObject(int fieldNumber, Object value);

    void o(int fieldNumber, List value, boolean packed);

    void p(int fieldNumber, List value, boolean packed);

    /**
     * q and z take a list with neither a packed flag nor a schema.
     */
    void q(int fieldNumber, List value);

    void r(int fieldNumber, int value);

    void s(int fieldNumber, List value, boolean packed);

    void t(int fieldNumber, List value, boolean packed);

    void u(int fieldNumber, List value, boolean packed);

    void writeString(int fieldNumber, String value);

    void w(int fieldNumber, List value, boolean packed);

    void x(int fieldNumber, int value);

    void y(int fieldNumber, List value, boolean packed);

    void z(int fieldNumber, List value);
}

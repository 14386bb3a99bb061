/*
 * Contract for objects that rebuild their state from encoded text.
 */
package persistent;

public interface IDecodable {
    void decode(String txt);
}

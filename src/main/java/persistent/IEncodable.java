/*
 * Contract for objects that turn their state into one string.
 */
package persistent;

public interface IEncodable {
    String encode();
}

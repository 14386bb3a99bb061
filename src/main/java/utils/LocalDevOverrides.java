/*
 * Subclass of DevOverrides that adds nothing and inherits all behaviour unchanged.
 */
package utils;

public class LocalDevOverrides extends DevOverrides {
}

/*
 * Holds one shared DevOverrides constant, created as a LocalDevOverrides when the interface is
 * initialized.
 */
package utils;

public interface IDevOverrides {

  DevOverrides INSTANCE = new LocalDevOverrides();

}

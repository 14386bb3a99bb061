/*
 * Sends file delete, write and read calls to an IPlatformAccessor and returns its result.
 * initialize must run first, or each call throws NullPointerException on the null accessor.
 */
package AlvoVik;

public final class FileUtils {

  public IPlatformAccessor theAccessor;

  public boolean deleteFile(final String file) {

    return theAccessor.deleteFile(file);

  }

  public boolean writeFile(final String file, final String key, final String value) {

    return theAccessor.writeToFile(file, key, value);

  }

  public String readFile(final String file) {

    return theAccessor.readFromFile(file);

  }

  public void initialize(final IPlatformAccessor accessor) {
    theAccessor = accessor;
  }
}

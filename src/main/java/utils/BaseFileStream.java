/*
 * Holds one shared IFileStreamFactory, installed through initFactory; the factory interface
 * declares no methods.
 */
package utils;

public abstract class BaseFileStream {
  public static IFileStreamFactory s_factory;

  public static void initFactory(IFileStreamFactory factory) {
    s_factory = factory;
  }

  public interface IFileStreamFactory {
  }
}

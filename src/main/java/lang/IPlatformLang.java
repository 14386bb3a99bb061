/*
 * Declares text lookup by key, with optional format arguments, in two lookup variants.
 */
package lang;

public interface IPlatformLang {
    String get(String loc);
    String get(String loc, Object ... args);

    String getByServerLanguageTag(String loc);
    String getByServerLanguageTag(String loc, Object ... args);
}

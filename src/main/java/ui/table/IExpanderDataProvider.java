/*
 * Contract for the data behind an expander row: a key string, a key comparison, a long text form
 * and cleanup.
 */
package ui.table;

public interface IExpanderDataProvider {
    
    String keyString();
    
    boolean keyEquals(Object key); 
    
    String toLongString();
    
    void cleanup();
}

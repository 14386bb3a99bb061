/*
 * Flag base whose value is a long, boxed into the inherited Number.
 */
package mktdata;

public abstract class BaseFlagMask extends BaseFlag {

    public BaseFlagMask( long flag /*mask*/, String name) {
       super( flag, name);
    }
}

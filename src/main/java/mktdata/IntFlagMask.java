/*
 * Flag base whose value is an Integer, held as the inherited Number.
 */
package mktdata;

public abstract class IntFlagMask extends BaseFlag {

   public IntFlagMask( Integer flag /*mask*/, String name) {
      super( flag, name);
   }
}

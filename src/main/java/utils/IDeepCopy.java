/*
 * Types that can return a deep copy of themselves as an Object.
 */
package utils;

public interface IDeepCopy {

  Object deepCopy();

}

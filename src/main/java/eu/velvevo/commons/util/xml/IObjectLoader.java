/*
 * Gives the object that a loader built from what it read.
 */
package eu.velvevo.commons.util.xml;

public interface IObjectLoader<T> {
  T getLoadedObject();
}

/*
 * Meta type that IField.owner searches for when walking up the parents.
 */
package eu.velvevo.kdo.material

interface IDataform : IMeta {

}

/*
 * Declares a class with no members, so it has no behaviour.
 */
package eu.velvevo.kdo.organizers

class DoCrossRef {

}

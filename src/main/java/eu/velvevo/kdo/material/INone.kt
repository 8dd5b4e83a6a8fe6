/*
 * Combines meta and content roles without adding any members of its own.
 */
package eu.velvevo.kdo.material

interface INone : IMeta, IContent

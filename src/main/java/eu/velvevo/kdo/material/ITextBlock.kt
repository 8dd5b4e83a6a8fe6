/*
 * Subtype of ITextTag that adds no members of its own.
 */
package eu.velvevo.kdo.material

interface ITextBlock : ITextTag

/*
 * Another ITextTag subtype, likewise declaring no members of its own.
 */
package eu.velvevo.kdo.material

interface ITextInline : ITextTag

/*
 * Tag map in which each tag name holds a mutable list of its text values.
 */
package eu.velvevo.core.service.remotecontent.resdesc

class ResDescTags : HashMap<String, MutableList<String>>(), IResDescTags<MutableList<String>>

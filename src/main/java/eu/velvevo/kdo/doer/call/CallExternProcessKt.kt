/*
 * Holds a shared pattern for finding placeholders in text.
 */
package eu.velvevo.kdo.doer.call

/**
 * Matches "${HOME}" capturing "HOME"; the capture stops at the first "}", and "${}" captures empty
 * text.
 */
internal val replVars = "\\$\\{([^}]*)}".toRegex()

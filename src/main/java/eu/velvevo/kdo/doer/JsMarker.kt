/*
 * Declares a DSL marker annotation that stays readable at runtime.
 */
package eu.velvevo.kdo.doer

/**
 * With DslMarker, nested lambdas cannot implicitly call outer receivers whose types carry this
 * annotation.
 */
@Retention(AnnotationRetention.RUNTIME)
@DslMarker
annotation class JsMarker

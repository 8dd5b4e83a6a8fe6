package eu.velvevo.core.service.spellcheck

/**
 * Reason a spellcheck returned no usable result. It is carried in SpellResult.failure.
 */
enum class ESpellFailure {
  serviceNotConfigured, // Service not configured
  serviceUnavailable,   // Service not available
  langUnavailable,      // Requested language not available
  authFailed,           // Authentication failed
  quotaReached,         // Quota reached
}

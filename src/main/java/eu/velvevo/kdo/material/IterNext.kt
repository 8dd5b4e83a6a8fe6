package eu.velvevo.kdo.material

/**
 * Three outcomes of a visit step: continue, skip the children, or stop everything.
 */
enum class IterNext {
  next, // Nominal, on continue...
  skipChildren, // On s'arrête de traiter les enfants
  stop; // On arrête tout le process
}

// Stand-in for the IDE's logging: java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.concurrent.CancellationException

class Logger(name: String) {
  private val log = java.util.logging.Logger.getLogger(name)

  fun info(message: String) = log.info(message)

  fun debug(message: String, t: Throwable) = log.log(java.util.logging.Level.FINE, message, t)
}

inline fun <reified T> logger() = Logger(T::class.java.name)

/**
 * Unlike the IDE, this rethrows only CancellationException, not ControlFlowException.
 */
fun rethrowControlFlowException(t: Throwable) {
  if (t is CancellationException) throw t
}

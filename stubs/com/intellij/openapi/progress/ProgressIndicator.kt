// Stand-in for the IDE's progress indicators.
package com.intellij.openapi.progress

abstract class ProgressIndicator {
  var text: String? = null
  var isIndeterminate = false

  /**
   * Never throws; the IDE's throws ProcessCanceledException once canceled.
   */
  fun checkCanceled() {}
}

class EmptyProgressIndicator : ProgressIndicator()

inline fun <T> ProgressIndicator.withPushPop(action: () -> T): T {
  val (oldText, oldIndeterminate) = text to isIndeterminate
  return try { action() } finally { text = oldText; isIndeterminate = oldIndeterminate }
}

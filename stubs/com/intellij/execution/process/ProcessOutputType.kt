// Stand-in for the IDE's process output types.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

class ProcessOutputType(name: String) : Key<Any>(name) {
  companion object {
    val STDOUT = ProcessOutputType("stdout")

    fun isStdout(key: Key<*>) = key == STDOUT
  }
}

// Stand-in for the IDE's StringUtil.
package com.intellij.openapi.util.text

object StringUtil {
  fun formatDuration(duration: Long): String = "$duration ms"
}

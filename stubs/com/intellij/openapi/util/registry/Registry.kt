// Stand-in for the IDE's registry: plugin.xml's defaults, or system properties.
package com.intellij.openapi.util.registry

object Registry {
  private val defaults = Regex("key=\"([^\"]+)\" defaultValue=\"([^\"]*)")
    .findAll(Registry::class.java.getResource("/META-INF/plugin.xml")!!.readText()).associate { it.groupValues[1] to it.groupValues[2] }

  private fun value(key: String) = System.getProperty(key) ?: defaults.getValue(key)

  fun intValue(key: String) = value(key).toInt()

  fun `is`(key: String) = value(key).toBoolean()
}

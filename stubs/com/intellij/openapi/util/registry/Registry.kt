// Stand-in for the IDE's registry: plugin.xml's defaults, or system properties.
package com.intellij.openapi.util.registry

object Registry {
  private val pluginXml = Registry::class.java.getResource("/META-INF/plugin.xml")!!.readText()

  private fun value(key: String) = System.getProperty(key) ?: Regex("\"$key\" defaultValue=\"(\\w+)").find(pluginXml)!!.groupValues[1]

  fun intValue(key: String) = value(key).toInt()

  fun `is`(key: String) = value(key).toBoolean()
}

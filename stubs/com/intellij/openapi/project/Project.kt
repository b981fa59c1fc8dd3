// Stand-in for the IDE's project.
package com.intellij.openapi.project

import java.util.concurrent.ConcurrentHashMap

class Project(val basePath: String?) {
  val services = ConcurrentHashMap<Class<*>, Any>()
}

// Stand-in for the IDE's project services.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project

inline fun <reified T> Project.service() =
  services.computeIfAbsent(T::class.java) { it.getConstructor(Project::class.java).newInstance(this) } as T

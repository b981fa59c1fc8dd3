// Stand-in for the IDE's Key.
package com.intellij.openapi.util

open class Key<T>(val name: String)

// Stand-in for the IDE's Disposable.
package com.intellij.openapi

interface Disposable { fun dispose() }

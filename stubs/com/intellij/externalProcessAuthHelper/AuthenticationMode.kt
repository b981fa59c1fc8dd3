// Stand-in for the IDE's authentication modes.
package com.intellij.externalProcessAuthHelper

enum class AuthenticationMode { SILENT }

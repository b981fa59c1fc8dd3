// Stand-in for JetBrains' VisibleForTesting annotation.
package org.jetbrains.annotations

annotation class VisibleForTesting

/*
 * Reads localized strings by key; an absent key throws MissingResourceException.
 */
package com.intellij.indexing.shared.message

import java.util.ResourceBundle

object SharedIndexesBundle {
  fun message(key: String): String = ResourceBundle.getBundle("messages.SharedIndexesBundle").getString(key)
}

// Stand-in for the IDE's event thread: the AWT event queue.
package com.intellij.openapi.application

import java.awt.EventQueue

fun invokeLater(action: () -> Unit) = EventQueue.invokeLater(action)

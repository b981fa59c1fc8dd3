// Stand-in for the IDE's file events.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

open class VFileEvent(val file: VirtualFile?)

class VFilePropertyChangeEvent(file: VirtualFile?) : VFileEvent(file)

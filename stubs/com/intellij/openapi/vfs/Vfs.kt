// Stand-in for the IDE's local file system and its file listeners.
package com.intellij.openapi.vfs

import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import java.awt.EventQueue
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList

data class VirtualFile(private val path: Path) {
  val fileSystem get() = LocalFileSystem
  val isDirectory get() = Files.isDirectory(path)

  fun toNioPath() = path
}

object LocalFileSystem {
  fun getInstance() = this

  fun findFileByPath(path: String) = runCatching { VirtualFile(Path.of(path).toRealPath()) }.getOrNull()
}

object VfsUtil {
  fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean) =
    file.toNioPath().startsWith(ancestor.toNioPath()) && !(strict && file == ancestor)
}

interface AsyncFileListener {
  fun prepareChange(events: MutableList<out VFileEvent>): ChangeApplier?

  interface ChangeApplier {
    fun afterVfsChange() {}
  }
}

object VirtualFileManager {
  private val listeners = CopyOnWriteArrayList<AsyncFileListener>()

  fun getInstance() = this

  /**
   * Ignores lifetime: unlike the IDE, disposing it never removes the listener.
   */
  fun addAsyncFileListenerBackgroundable(listener: AsyncFileListener, lifetime: Disposable) = listeners.add(listener)

  fun fireEvents(events: List<VFileEvent>) {
    val appliers = listeners.mapNotNull { it.prepareChange(events.toMutableList()) }
    EventQueue.invokeAndWait { appliers.forEach { it.afterVfsChange() } }
  }
}

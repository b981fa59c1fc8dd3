/*
 * Tracks Git blob hashes for files under one root, resolving them lazily and excluding any file
 * edited since resolution. computeGitHash serves callers from the stored set, and only after
 * enough requests (or a forced one) does it start a single background resolution through the
 * driver and attach the VFS listener. The listener's prepareChange picks out local, non-directory
 * files under the root. Its appliers either mark those files as ignored in the stored set or
 * remember them in changedFiles while resolution is still running. When resolution ends, the new
 * set has those remembered files removed before it is published.
 */
package com.intellij.indexing.shared.git

import com.intellij.indexing.shared.ultimate.git.GitBlobKey
import com.intellij.indexing.shared.ultimate.git.GitBlobSet
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import org.jetbrains.annotations.VisibleForTesting

private val LOG = logger<GitHashesProjectServiceWrapper>()

/**
 * computeGitHash triggers this at most once per wrapper. The callback's argument, possibly null,
 * becomes the stored set after files changed in the meantime are excluded.
 */
fun interface GitHashesProjectServiceWrapperDriver {
  fun resolveGitHashesInBackground(callback: (GitBlobSet?) -> Unit)
}

class GitHashesProjectServiceWrapper(
  private val rootFile: VirtualFile,
  private val driver: GitHashesProjectServiceWrapperDriver,
  private val lifetime: Disposable,
) {
  /**
   * Counts non-forced lookups made before a set exists. It keeps growing after collection starts,
   * but isCollecting stops a second start.
   */
  private val requestsCount = AtomicInteger(0)
  private val blobSetHolder = AtomicReference<GitBlobSet?>(null)
  /**
   * Set by compareAndSet in computeGitHash and never reset.
   */
  private val isCollecting = AtomicBoolean(false)
  /**
   * Plain HashSet that is read and written only inside applier actions and the invokeLater
   * callback, never in prepareChange.
   */
  private val changedFiles = HashSet<VirtualFile>()

  private val vfsListener = object : AsyncFileListener {
    override fun prepareChange(events: MutableList<out VFileEvent>): ChangeApplier? {
      val oldSet = blobSetHolder.get()
      // A resolved but empty set has nothing to exclude, so events are ignored.
      if (oldSet != null && oldSet.isEmpty()) {
        return null
      }

      // Events are deduplicated before the costlier filter. Property changes such as renames are
      // dropped, and so are files outside the root or the local file system.
      val allFiles = events.asSequence()
        .filter { it !is VFilePropertyChangeEvent }
        .mapNotNull { it.file }
        .toHashSet()
        .filter { it.fileSystem == LocalFileSystem.getInstance() && !it.isDirectory && VfsUtil.isAncestor(rootFile, it, true) }
        .toSet()

      if (allFiles.isEmpty()) return null

      return processChanges(allFiles, oldSet, allowRecursion = true)
    }

    // A resolved set allows a precise update of only the keys it knows; without one, files are
    // queued in changedFiles for the pending resolution.
    private fun processChanges(allFiles: Set<VirtualFile>, oldSet: GitBlobSet?, allowRecursion: Boolean): ChangeApplier? {
      if (oldSet != null) {
        val mappedFiles = oldSet.mapFilesToExistingKeys(allFiles)
        if (mappedFiles.isEmpty()) return null
        return processChangesWithMappedFiles(allFiles, oldSet, mappedFiles, allowRecursion)
      }
      else {
        return processChangesToIgnoreList(allFiles, allowRecursion)
      }
    }

    private fun processChangesToIgnoreList(allFiles: Set<VirtualFile>, allowRecursion: Boolean): ChangeApplier? {
      return changeApplier {
        val currentSet = blobSetHolder.get()
        // The set can be published between prepareChange and this applier. It is then handled as a
        // normal update once, and allowRecursion=false stops further nesting.
        if (allowRecursion && currentSet != null) {
          processChanges(allFiles, currentSet, false)?.applyNow()
        }
        else {
          changedFiles.addAll(allFiles)
        }
      }
    }

    private fun processChangesWithMappedFiles(allFiles: Set<VirtualFile>, oldSet: GitBlobSet, mappedFiles: Set<GitBlobKey>, allowRecursion: Boolean): ChangeApplier? {
      val newSet = oldSet.withIgnoredItems(mappedFiles)
      // Nothing changes when the mapped keys are already ignored, so no applier is registered.
      if (oldSet == newSet) return null
      return changeApplier {
        val set = blobSetHolder.get()
        if (set != null) {
          // If another change replaced the set after prepareChange, the same keys are reapplied to
          // the current set rather than overwriting it with a stale newSet.
          if (allowRecursion && oldSet != set) {
            processChangesWithMappedFiles(allFiles, set, mappedFiles, false)?.applyNow()
          }
          else {
            blobSetHolder.set(newSet)
            // Files queued while collecting are already excluded from the published set, so the
            // queue can be dropped.
            changedFiles.clear()
          }
        }
      }
    }

  }

  private fun changeApplier(action: () -> Unit): ChangeApplier {
    return ActionChangeApplier(action)
  }

  /**
   * Example: with the registry value at 3 and no set yet, non-forced calls 1 to 3 return null and
   * the 4th starts collecting. force skips the counting. The result is null until a set is stored.
   */
  fun <Y> computeGitHash(file: VirtualFile, force: Boolean = false, action: (GitBlobSet, VirtualFile) -> Y): Y? {
    if (!VfsUtil.isAncestor(rootFile, file, true)) return null
    val blobSet = blobSetHolder.get()
    if (blobSet != null) {
      return action(blobSet, file)
    }

    if (!force) {
      if (requestsCount.incrementAndGet() <= Registry.intValue("shared.index.git.hashes.requestBeforeCompute")) {
        return null
      }
    }

    if (isCollecting.compareAndSet(false, true)) {
      LOG.info("Starting collecting Git Blob hashes")
      startCollecting()
    }
    return null
  }

  @VisibleForTesting
  fun startCollecting() {
    VirtualFileManager.getInstance().addAsyncFileListenerBackgroundable(vfsListener, lifetime)
    driver.resolveGitHashesInBackground { blobSet ->
      // files changed while collecting are excluded from the resolved set
      invokeLater {
        blobSetHolder.set(blobSet?.withIgnoredItems(changedFiles))
        changedFiles.clear()
      }
    }
  }

  /**
   * applyNow lets an applier built inside another applier's action run synchronously, instead of
   * waiting for the VFS to call afterVfsChange.
   */
  private fun interface ChangeApplier: AsyncFileListener.ChangeApplier {
    fun applyNow()
  }

  private class ActionChangeApplier(private val action: () -> Unit) : ChangeApplier {
    override fun afterVfsChange() = action()

    override fun applyNow() = action()
  }
}

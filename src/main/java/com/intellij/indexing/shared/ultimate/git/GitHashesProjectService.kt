/*
 * Finds the Git root above a project and gathers Git blob hashes of its files on a background
 * thread. resolveProjectGitRoot picks the nearest ancestor holding .git, and without one the
 * service has no wrapper. The service passes itself to GitHashesProjectServiceWrapper as its
 * driver, and collections start through resolveGitHashesInBackground. The resulting GitBlobSet
 * maps root-relative paths to hashes and leaves out files that git reports as modified.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.indexing.shared.git.GitHashesProjectServiceWrapper
import com.intellij.indexing.shared.git.GitHashesProjectServiceWrapperDriver
import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

import java.nio.file.Path
import kotlin.concurrent.thread
import kotlin.io.path.exists
import kotlin.io.path.invariantSeparatorsPathString

/**
 * The base path is first resolved to its real path, so it compares equal to the real paths of
 * files. The base itself is checked before its parents.
 */
fun resolveProjectGitRoot(project: Project): Path? =
  generateSequence(project.basePath?.let { Path.of(it).toRealPath() }) { it.parent }.find { it.resolve(".git").exists() }

class GitHashesProjectService(private val project: Project) : GitHashesProjectServiceWrapperDriver, Disposable {
  private val root = resolveProjectGitRoot(project)

  val wrapper = root?.let { GitHashesProjectServiceWrapper(LocalFileSystem.getInstance().findFileByPath("$it")!!, this, this) }

  override fun resolveGitHashesInBackground(callback: (GitBlobSet?) -> Unit) {
    thread {
      val hashes = HashMap<GitBlobKey, String>()
      ProjectGitHelper.logGitBlobHashes(project, root!!, EmptyProgressIndicator()) { path, hash -> hashes[GitBlobKey(path)] = hash }
      // Keys of files that git reports as modified are removed, so a file edited since HEAD gets
      // no hash. In the test, 'b c' rewritten on disk gives null.
      callback(GitBlobSet(root, hashes - ProjectGitHelper.logGitModifiedFiles(project, root).map(::GitBlobKey)))
    }
  }

  override fun dispose() {}
}

data class GitBlobKey(val path: String)

/** Git blob hashes of a repository's files, by path from its root */
data class GitBlobSet(private val root: Path, private val hashes: Map<GitBlobKey, String>) {
  fun isEmpty() = hashes.isEmpty()

  fun mapFilesToExistingKeys(files: Collection<VirtualFile>) = files.mapNotNullTo(HashSet()) { toKey(it) }

  fun withIgnoredItems(keys: Set<GitBlobKey>) = GitBlobSet(root, hashes - keys)

  fun withIgnoredItems(files: Collection<VirtualFile>) = withIgnoredItems(mapFilesToExistingKeys(files))

  fun findHash(file: VirtualFile) = toKey(file)?.let { hashes[it] }

  /**
   * For root /r, the file /r/b c gives the key "b c". A file outside the root, or one with no
   * hash, gives null.
   */
  private fun toKey(file: VirtualFile) = file.toNioPath().takeIf { it.startsWith(root) }
    ?.let { GitBlobKey(root.relativize(it).invariantSeparatorsPathString) }?.takeIf { it in hashes }
}

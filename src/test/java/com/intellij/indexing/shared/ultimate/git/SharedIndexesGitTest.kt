/*
 * Tests the Git hash service against a real temporary repository with committed files a and "b c",
 * opened through the example IDE harness. Hashes must match git hash-object. They must be missing
 * for files changed on disk or reported through file events. They must be collected only after
 * enough requests or a forced one. Recent commits must follow git log unless switched off.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.indexing.shared.git.GitHashesProjectServiceWrapper
import com.intellij.openapi.components.service
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import example.*
import java.nio.file.Files
import kotlin.test.*

class SharedIndexesGitTest {
  // The real path is used so that it matches the real paths that the stub file system gives for
  // files.
  private val root = Files.createTempDirectory("repo").toRealPath()

  // This runs before service is initialized, because initializers run in declaration order, so the
  // repository exists when the project opens.
  init {
    sh("git init -q && git config user.name T && git config user.email t@t && echo a >a && echo b >'b c' && git add . && git commit -qm 1")
  }

  private val service = openProject("$root").service<GitHashesProjectService>()

  // Returns the trimmed stdout and fails the test on a non-zero exit code.
  private fun sh(script: String) = ProcessBuilder("sh", "-c", script).directory(root.toFile()).start()
    .run { inputStream.bufferedReader().readText().trim().also { assertEquals(0, waitFor()) } }

  @AfterTest
  fun deleteRepository() {
    root.toFile().deleteRecursively()
  }

  private fun file(path: String) = LocalFileSystem.getInstance().findFileByPath("$root/$path")!!

  private fun change(path: String) = VirtualFileManager.getInstance().fireEvents(listOf(VFileEvent(file(path))))

  @Test
  fun `hashes at HEAD under a Git root, none if modified`() {
    // A project opened one level above the repository finds no .git there, so it gets no wrapper.
    assertNull(openProject("${root.parent}").service<GitHashesProjectService>().wrapper)
    sh("echo changed >'b c'")
    assertEquals(sh("git hash-object a"), gitHash(service.wrapper, file("a")))
    assertNull(gitHash(service.wrapper, file("b c")))
    // The parent of the root lies outside the repository, so even a forced request gives no hash.
    assertNull(service.wrapper!!.computeGitHash(file(".."), force = true) { _, _ -> 1 })
  }

  @Test
  fun `collects after N requests or forced, without changed files`() {
    var collections = 0
    var collect = {}
    // The driver counts collection starts and only stores the resolution in collect, so the test
    // decides when hashes arrive.
    val wrapper = GitHashesProjectServiceWrapper(file(""), { collections++; collect = { service.resolveGitHashesInBackground(it) } }, service)
    repeat(Registry.intValue("shared.index.git.hashes.requestBeforeCompute")) { wrapper.computeGitHash(file("a")) { _, _ -> } }
    assertEquals(0, collections)
    // Two more requests past the registry threshold start exactly one collection.
    repeat(2) { wrapper.computeGitHash(file("a")) { _, _ -> } }
    assertEquals(1, collections)
    // Changing a before the collection runs excludes it from the set, while 'b c' still gets a
    // hash.
    change("a")
    collect()
    assertNotNull(gitHash(wrapper, file("b c")))
    assertNull(gitHash(wrapper, file("a")))
    // A change reported after collection also removes that file's hash.
    change("b c")
    assertNull(gitHash(wrapper, file("b c")))
    // A forced request on a fresh wrapper starts a collection without reaching the request
    // threshold.
    GitHashesProjectServiceWrapper(file(""), { collections++ }, service).computeGitHash(file("a"), force = true) { _, _ -> }
    assertEquals(2, collections)
  }

  @Test
  fun `recent commits, none if off or no Git root`() {
    sh("echo 2 >a && git commit -qam 2")
    assertEquals(sh("git log --format=%H").lines(), recentCommits(openProject("$root")))
    // The stub Registry reads system properties first. The property is cleared before asserting,
    // so a failure does not leak it.
    System.setProperty("shared.index.project.git.commits", "false")
    val switchedOff = recentCommits(openProject("$root"))
    System.clearProperty("shared.index.project.git.commits")
    assertEquals(emptyList(), switchedOff)
    assertEquals(emptyList(), recentCommits(openProject("${root.parent}")))
  }
}

// Plays the IDE: opens a project, runs what plugin.xml registers, and asks for Git hashes.
package example

import com.intellij.indexing.shared.git.GitHashesProjectServiceWrapper
import com.intellij.indexing.shared.ultimate.git.GitHashesProjectService
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexRecentCommits
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import kotlin.coroutines.*

private val pluginXml = Project::class.java.getResource("/META-INF/plugin.xml")!!.readText()

/**
 * Only the first registration of a tag is created, while the IDE creates every registered
 * extension.
 */
private fun extension(tag: String): Any =
  Class.forName(Regex("$tag implementation=\"([^\"]+)").find(pluginXml)!!.groupValues[1]).getConstructor().newInstance()

fun openProject(dir: String) = Project(dir).also { project ->
  val activity = extension("postStartupActivity") as ProjectActivity
  // The activity starts on the calling thread and any failure is rethrown, unlike the IDE, which
  // runs it later in a coroutine.
  suspend { activity.execute(project) }.startCoroutine(Continuation(EmptyCoroutineContext) { it.getOrThrow() })
}

fun recentCommits(project: Project) =
  (extension("projectRecentCommits") as ProjectSharedIndexRecentCommits).listRecentCommits(project, EmptyProgressIndicator())

/** Asks as a caller does until the hashes are collected */
fun gitHash(wrapper: GitHashesProjectServiceWrapper?, file: VirtualFile): String? {
  repeat(400) {
    (wrapper ?: return null).computeGitHash(file) { set, _ -> set }?.let { return it.findHash(file) }
    Thread.sleep(25)
  }
  return null
}

fun main(args: Array<String>) {
  val project = openProject(args[0])
  println("Recent commits: ${recentCommits(project)}")
  val wrapper = project.service<GitHashesProjectService>().wrapper
  val files = args.drop(1).associateWith { LocalFileSystem.getInstance().findFileByPath("${args[0]}/$it")!! }
  for (heading in listOf("Git hashes", "After a change")) {
    println("$heading: ${files.mapValues { gitHash(wrapper, it.value) }}")
    VirtualFileManager.getInstance().fireEvents(files.values.map(::VFileEvent))
  }
}

// Stand-in for the IDE's Git plug-in: runs the real git.
package git4idea.commands

import com.intellij.execution.process.ProcessOutputType
import com.intellij.externalProcessAuthHelper.AuthenticationMode
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import java.nio.file.Path

class GitCommand private constructor(private val name: String) {
  fun name() = name

  companion object {
    val LOG = GitCommand("log")
    val LS_TREE = GitCommand("ls-tree")
    val STATUS = GitCommand("status")
  }
}

interface GitLineHandlerListener {
  fun onLineAvailable(line: String?, outputType: Key<*>?)
}

class GitLineHandler(project: Project?, val root: Path, val command: GitCommand) {
  val parameters = mutableListOf<String>()
  val listeners = mutableListOf<GitLineHandlerListener>()

  fun setIgnoreAuthenticationMode(mode: AuthenticationMode) {}

  fun addParameters(vararg params: String) = parameters.addAll(params)

  fun addLineListener(listener: GitLineHandlerListener) = listeners.add(listener)
}

class GitCommandResult(private val exitCode: Int) {
  /**
   * Throws IllegalStateException, not the IDE's VcsException.
   */
  fun throwOnError() = check(exitCode == 0)
}

object Git {
  fun getInstance() = this

  fun runCommandWithoutCollectingOutput(handler: GitLineHandler): GitCommandResult {
    val process = ProcessBuilder(listOf("git", handler.command.name()) + handler.parameters).directory(handler.root.toFile())
      .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    // Only stdout lines reach listeners, and stderr goes to this process's own. The IDE also
    // passes stderr lines to listeners.
    process.inputStream.bufferedReader().forEachLine { line -> handler.listeners.forEach { it.onLineAvailable(line, ProcessOutputType.STDOUT) } }
    return GitCommandResult(process.waitFor())
  }
}

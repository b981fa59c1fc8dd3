/*
 * Runs Git commands through git4idea and parses their standard output line by line into commit
 * hashes, blob hashes or modified paths. Every public method goes through runGitCommand. It
 * swallows and logs failures other than control-flow exceptions, so callers get partial or empty
 * results instead of errors. Each run's duration is logged.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.externalProcessAuthHelper.AuthenticationMode
import com.intellij.execution.process.ProcessOutputType
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.rethrowControlFlowException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil

import git4idea.commands.Git
import git4idea.commands.GitCommand
import git4idea.commands.GitLineHandler
import git4idea.commands.GitLineHandlerListener

import java.nio.file.Path
import java.util.Locale

object ProjectGitHelper {
  private val LOG = logger<ProjectGitHelper>()

  private fun runGitCommand(project: Project?,
                            root: Path,
                            command: GitCommand,
                            params: List<String>,
                            indicator: ProgressIndicator? = null,
                            throwOnError: Boolean = true,
                            stdoutLinesConsumer: (String) -> Unit) {
    val startTime = System.currentTimeMillis()
    try {
      val handler = GitLineHandler(project, root, command)
      handler.setIgnoreAuthenticationMode(AuthenticationMode.SILENT)
      handler.addParameters(*params.toTypedArray())
      handler.addLineListener(object : GitLineHandlerListener {
        override fun onLineAvailable(line: String?, outputType: Key<*>?) {
          // Checking per line lets a long ls-tree stop promptly on cancellation. Stderr lines and
          // null lines are never passed on.
          indicator?.checkCanceled()
          if (outputType == null || !ProcessOutputType.isStdout(outputType) || line == null) return
          stdoutLinesConsumer(line)
        }
      })
      Git.getInstance().runCommandWithoutCollectingOutput(handler).let {
        // A failed command throws here, but the catch below logs it. throwOnError therefore
        // decides only whether the failure is recorded.
        if (throwOnError) it.throwOnError()
      }
    }
    catch (t: Exception) {
      // Cancellation and other control-flow exceptions must propagate. Everything else is
      // swallowed.
      rethrowControlFlowException(t)
      LOG.debug("Shared Indexes Git command $command with $params failed ${t.message}", t)
    }
    finally {
      // Floored at 1 ms so that a very fast run still logs a non-zero duration.
      val duration = (System.currentTimeMillis() - startTime).coerceAtLeast(1)
      LOG.info("Shared Indexes git ${command.name()} took ${StringUtil.formatDuration(duration)}")
    }
  }

  fun logRecentCommits(project: Project?, root: Path, limit: Int = 2048): List<String> {
    val result = LinkedHashSet<String>()
    runGitCommand(project, root, GitCommand.LOG, listOf(
      "-${limit}",
      "--topo-order",
      "--format=%H",
    )) { line ->
      line.trim().takeIf { it.isNotBlank() }?.let { result += it.lowercase(Locale.getDefault()) }
    }
    return result.toList()
  }

  fun logGitBlobHashes(project: Project, repo: Path, indicator: ProgressIndicator, consumer: (String, String) -> Unit) {
    runGitCommand(project, repo, GitCommand.LS_TREE, listOf("--full-tree", "-r", "HEAD"), indicator) {
      // ls-tree prints mode, type, hash, then a tab and the path. With limit 4, a path containing
      // spaces stays whole, e.g. "100644 blob abc\tsrc/a b.kt" gives path "src/a b.kt". Trees and
      // submodule commits are skipped.
      val tokens = it.split(' ', '\t', limit = 4)
      if (tokens.size == 4 && tokens[1] == "blob") {
        val path = tokens[3]
        val hash = tokens[2]
        consumer(path, hash)
      }
    }
  }

  fun logGitModifiedFiles(project: Project, repo: Path): Set<String> {
    val result = HashSet<String>()
    runGitCommand(project, repo, GitCommand.STATUS, listOf("--no-renames", "--porcelain=1", "--ignore-submodules")) {
      // Porcelain v1 lines look like "XY path", so dropping three characters turns " M src/x.kt"
      // into "src/x.kt". --no-renames avoids the "old -> new" form.
      it.drop(3).removeSurrounding("\"").let { filepath ->
        if (filepath.isNotBlank()) result.add(filepath)
      }
    }
    return result
  }
}

/*
 * Returns recent commit hashes of the project's Git root for shared indexes. The list is empty
 * when the registry flag is off or no root is found.
 */
package com.intellij.indexing.shared.ultimate.git

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.indexing.shared.ultimate.project.ProjectSharedIndexRecentCommits
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.withPushPop
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry

class GitProjectRecentCommits: ProjectSharedIndexRecentCommits {
  override fun listRecentCommits(project: Project, indicator: ProgressIndicator): List<String> {
    if (!Registry.`is`("shared.index.project.git.commits")) {
      return emptyList()
    }
    return resolveProjectGitRoot(project)?.let { gitRoot ->
      indicator.withPushPop {
        indicator.isIndeterminate = true
        indicator.text = SharedIndexesBundle.message("progress.text.resolving.recent.git.commits")
        ProjectGitHelper.logRecentCommits(project, gitRoot)
      }
    } ?: emptyList()
  }
}

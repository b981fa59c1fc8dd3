/*
 * Lists a project's recent commit ids; the test expects git log hashes.
 */
package com.intellij.indexing.shared.ultimate.project

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project

interface ProjectSharedIndexRecentCommits {
  fun listRecentCommits(project: Project, indicator: ProgressIndicator): List<String>
}

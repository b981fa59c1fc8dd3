package com.intellij.indexing.shared.ultimate.git

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/**
 * Requesting the service at project open makes it initialize early, not on first use.
 */
class SharedGitHashesProjectStartupActivity: ProjectActivity {
  override suspend fun execute(project: Project) {
    project.service<GitHashesProjectService>()
  }
}

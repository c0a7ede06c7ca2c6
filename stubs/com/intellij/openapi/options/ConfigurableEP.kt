// Stand-in for the host platform's settings-page extension: a page's id, parent and class (made with the project if it takes one).
package com.intellij.openapi.options

import com.intellij.openapi.components.newInstanceFor
import com.intellij.openapi.project.Project

class ConfigurableEP(val id: String, val instanceClass: String, val parentId: String? = null) {
  fun createConfigurable(project: Project?): Configurable = Class.forName(instanceClass).newInstanceFor(project) as Configurable
}

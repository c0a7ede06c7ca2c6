// Stand-in for the host platform's settings-page extension: a page's id, parent and class (made with the project if it takes one).
package com.intellij.openapi.options

import com.intellij.openapi.project.Project

class ConfigurableEP(val id: String, val instanceClass: String, val parentId: String? = null) {
  fun createConfigurable(project: Project?): Configurable {
    val constructors = Class.forName(instanceClass).declaredConstructors
    val constructor = constructors.firstOrNull { project != null && it.parameterCount == 1 && it.parameterTypes[0].isInstance(project) }
                      ?: constructors.first { it.parameterCount == 0 }
    constructor.isAccessible = true
    return (if (constructor.parameterCount == 1) constructor.newInstance(project) else constructor.newInstance()) as Configurable
  }
}

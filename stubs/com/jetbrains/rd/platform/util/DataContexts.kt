// Stand-in for the split-mode platform's data-context helper: the project a data context names.
package com.jetbrains.rd.platform.util

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.project.Project

fun DataContext.getProject(): Project? = getData(DataKey.create<Project>("project"))

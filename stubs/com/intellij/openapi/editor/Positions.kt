// Stand-in for the host platform's editor positions and kinds.
package com.intellij.openapi.editor

data class VisualPosition @JvmOverloads constructor(@JvmField val line: Int, @JvmField val column: Int, @JvmField val leansRight: Boolean = false)

data class LogicalPosition @JvmOverloads constructor(@JvmField val line: Int, @JvmField val column: Int, @JvmField val leansForward: Boolean = false)

enum class EditorKind { CONSOLE, DIFF }

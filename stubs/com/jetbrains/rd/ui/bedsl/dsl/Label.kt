// Stand-in for the Be-model builders: a label.
package com.jetbrains.rd.ui.bedsl.dsl

import com.jetbrains.ide.model.uiautomation.BeLabel

fun label(text: String, multiline: Boolean = false): BeLabel = BeLabel(text, multiline)

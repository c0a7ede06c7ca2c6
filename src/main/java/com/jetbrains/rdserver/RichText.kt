/*
 * Makes rich text from a string, with the color as its RGB int or null.
 */
package com.jetbrains.rdserver

import com.jetbrains.ide.model.uiautomation.BeRichTextValue
import java.awt.Color

fun String.toRichText(foreground: Color? = null): BeRichTextValue = BeRichTextValue(this, foreground?.rgb)

// Stand-in for the Be-model helpers: the stand-in host paints at scale 1.
package com.jetbrains.rd.ui.bedsl.util

object BeUtil {
  const val SCALE = 1.0f

  fun descale(value: Int): Int = (value / SCALE).toInt()
}

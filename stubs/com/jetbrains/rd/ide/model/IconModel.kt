// Stand-in for the protocol's icon model (generated style): an icon as a PNG image.
package com.jetbrains.rd.ide.model

class IconModel(val width: Int, val height: Int, val png: ByteArray)

// Stand-in for the split-mode platform's browser helpers: a request body as one byte array.
package com.jetbrains.rd.platform.codeWithMe.cef

import org.cef.network.CefPostData

fun asByteArray(postData: CefPostData?): ByteArray? =
  postData?.elements?.takeIf { it.isNotEmpty() }?.reduce { all, bytes -> all + bytes }

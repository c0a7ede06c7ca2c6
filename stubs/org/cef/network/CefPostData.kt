// Stand-in for JCEF's request body: its elements' bytes.
package org.cef.network

class CefPostData(val elements: List<ByteArray>)

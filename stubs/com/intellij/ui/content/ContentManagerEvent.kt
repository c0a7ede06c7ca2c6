// Stand-in for the host platform's ContentManagerEvent.
package com.intellij.ui.content

class ContentManagerEvent(val source: ContentManager, val content: Content, val index: Int)

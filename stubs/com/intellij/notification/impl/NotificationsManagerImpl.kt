// Stand-in for the host platform's notifications manager: the client-property key that marks a notification's balloon content.
package com.intellij.notification.impl

object NotificationsManagerImpl {
  @JvmField
  val NOTIFICATION_BALLOON_FLAG: Any = "NOTIFICATION_BALLOON_FLAG"
}

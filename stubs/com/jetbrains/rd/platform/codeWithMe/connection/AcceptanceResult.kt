// Stand-in for the split-mode platform's answer to a client's wire.
package com.jetbrains.rd.platform.codeWithMe.connection

enum class AcceptanceResult { ACCEPTED, DECLINED, USER_DECLINED, GUEST_LIMIT_REACHED, PASSWORD_REQUIRED }

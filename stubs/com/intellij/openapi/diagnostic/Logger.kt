// Stand-in for the host platform's Logger: warnings and errors go to stderr, info to stdout; debug and trace are off.
package com.intellij.openapi.diagnostic

abstract class Logger {
  open val isDebugEnabled: Boolean get() = false
  open val isTraceEnabled: Boolean get() = false

  abstract fun debug(message: String?, t: Throwable?)
  fun debug(message: String) = debug(message, null)
  fun trace(message: String) { if (isTraceEnabled) debug(message, null) }
  abstract fun info(message: String)
  abstract fun warn(message: String?, t: Throwable?)
  fun warn(message: String) = warn(message, null)
  fun warn(t: Throwable) = warn(t.message, t)
  abstract fun error(message: String?, t: Throwable?)
  fun error(message: String?) = error(message, null)
  fun error(t: Throwable) = error(t.message, t)

  companion object {
    @JvmStatic
    fun getInstance(category: Class<*>): Logger = getInstance(category.name)

    @JvmStatic
    fun getInstance(category: String): Logger = PrintLogger(category)
  }
}

private class PrintLogger(private val category: String) : Logger() {
  override fun debug(message: String?, t: Throwable?) {
    if (isDebugEnabled) print("DEBUG", message, t)
  }

  override fun info(message: String) = print("INFO", message, null)
  override fun warn(message: String?, t: Throwable?) = print("WARN", message, t)
  override fun error(message: String?, t: Throwable?) = print("ERROR", message, t)

  private fun print(level: String, message: String?, t: Throwable?) {
    val stream = if (level == "INFO") System.out else System.err
    // The throwable is printed only through its toString, so no stack trace appears, unlike the
    // platform's log, which records the full stack trace.
    stream.println("$level [$category] ${message ?: ""}" + (t?.let { " ($it)" } ?: ""))
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

fun fileLogger(): Logger = Logger.getInstance(Throwable().stackTrace.getOrNull(1)?.className ?: "file")

inline fun Logger.debug(lazyMessage: () -> String) {
  if (isDebugEnabled) debug(lazyMessage(), null)
}

inline fun Logger.trace(lazyMessage: () -> String) {
  if (isTraceEnabled) debug(lazyMessage(), null)
}

fun <T> Result<T>.getOrLogException(logger: Logger): T? = onFailure { logger.error(it) }.getOrNull()

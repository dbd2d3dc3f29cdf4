package com.lanvotro.instrument.internal;

/** Static entry points for SDK logging and reporting. */
public final class SdkLog {

  /**
   * A LogcatBridge is created once, when this class is first loaded.
   */
  private static final LogWriter logger = new LogWriter();

  static { new LogcatBridge(); }

  /** Flushes the logger. */
  public static void flush() {logger.flush();}

  /** Logs an info message. */
  public static void info(String message) {
    logger.info(message);
  }

  /** Logs a message with arguments. */
  public static void logFormatted(String message, Object... args) {
    logger.logFormatted(message, args);
  }

  /** Logs a message with an exception. */
  public static void logException(String message, Throwable th) {
    logger.logException(message, th);
  }

  /** Logs an integer value. */
  public static void logInt(int val) {
    logger.logInt(val);
  }

  /** Logs a debug message. */
  public static void debug(String message) {
    logger.debug(message);
  }

  /** Reports an SDK error with up to five stack frames. Only sent when the SDK is initialized. */
  public static void reportError(String message, Throwable e) {
    LogEvent log = new LogEvent();
    log.put("sdk_err", message);
    if(e != null) {
      StringBuilder trace = new StringBuilder();
      StackTraceElement[] elements = e.getStackTrace();
      // Keeps at most the top five frames. With a null throwable only the message is sent.
      int size = Math.min(5, elements.length);
      for(int i=0; i<size; i++) {
        trace.append(elements[i]).append('\n');
      }
      log.put("mes", e.getMessage());
      log.put("tr", trace);
    }

    Sdk sdk = Sdk.getInstance();
    // The event is always built but is dropped when the SDK is not initialized.
    if(sdk.isInitialized()) {
      sdk.getReportSink().send(log);
    }
  }

  /** Logs a warning message. */
  public static void warn(String message) {
    logger.warn(message);
  }

  /** Reports an SDK info message. Only sent when the SDK is initialized. */
  public static void reportInfo(String message) {
    LogEvent log = new LogEvent();
    log.put("sdk_inf", message);

    Sdk sdk = Sdk.getInstance();
    if(sdk.isInitialized()) {
      sdk.getReportSink().send(log);
    }
  }
}

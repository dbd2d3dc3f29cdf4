package io.torbetia.scribeupsdk.util

import com.datadog.android.log.Logger

/**
 * TorbeTiaLog is a centralized logging utility for the TorbeTia SDK.
 * Datadog's native throwable logging handles structured error reporting;
 * this class adds the convenience of tagged attributes per log call.
 */
object TorbeTiaLog {
    
    /**
     * Log levels supported by the SDK
     */
    enum class Level {
        DEBUG,
        INFO,
        NOTICE,
        WARN,
        ERROR,
        CRITICAL
    }
    
    /**
     * Logs a message with optional extras using the specified log level
     * 
     * @param message The message to log
     * @param level The log level to use
     * @param attrs Key value pairs of additional tags to add
     * @param jobId The id associated with the log
     */
    fun log(
        message: String,
        level: Level = Level.INFO,
        attrs: Map<String, Any?> = emptyMap(),
        jobId: String? = null
    ) {
        // The caller's map is copied and left unchanged. A non-null jobId replaces any "job_id"
        // already in attrs.
        val allAttrs = attrs.toMutableMap()
        jobId?.let { allAttrs["job_id"] = it }
        
        // The logger is shared, so attributes are set on it only for this one call and removed
        // again below; skipping the removal would attach them to every later log. The lock keeps
        // another thread's call from logging with them or removing them in between.
        val logger = DatadogBootstrap.logger()
        synchronized(logger) {
            allAttrs.forEach { (key, value) ->
                logger.addAttribute(key, value)
            }
        
            when (level) {
                Level.DEBUG -> logger.d(message)
                Level.INFO -> logger.i(message)
                // NOTICE and CRITICAL have no call of their own here, so they are recorded as info and
                // error.
                Level.NOTICE -> logger.i(message)
                Level.WARN -> logger.w(message)
                Level.ERROR -> logger.e(message)
                Level.CRITICAL -> logger.e(message)
            }
        
            // Removal uses the same keys that were added, including the added "job_id".
            allAttrs.keys.forEach { key ->
                logger.removeAttribute(key)
            }
        }
    }
    
    /**
     * Logs an exception with Datadog's native throwable logging.
     * Attrs are added as tags on the log entry. The throwable is
     * passed directly to the Datadog logger.
     * 
     * @param throwable The exception to log
     * @param message Optional custom message to accompany the exception
     * @param attrs Key value pairs of additional tags to add
     * @param jobId The id associated with the log
     */
    fun logException(
        throwable: Throwable,
        message: String? = null,
        attrs: Map<String, Any?> = emptyMap(),
        jobId: String? = null
    ) {
        val allAttrs = attrs.toMutableMap()
        jobId?.let { allAttrs["job_id"] = it }
        
        // Add exception-specific attributes
        allAttrs["exception_type"] = throwable::class.simpleName ?: "Unknown"
        allAttrs["exception_message"] = throwable.message ?: "No message"
        allAttrs["stack_trace"] = throwable.stackTraceToString()
        
        // Only the direct cause is recorded; deeper causes appear only in the stack trace.
        throwable.cause?.let { cause ->
            allAttrs["cause_type"] = cause::class.simpleName ?: "Unknown"
            allAttrs["cause_message"] = cause.message ?: "No message"
        }
        
        val logger = DatadogBootstrap.logger()
        // Held as in log(), so the attributes reach this entry alone.
        synchronized(logger) {
            allAttrs.forEach { (key, value) ->
                logger.addAttribute(key, value)
            }

            // With no message, an IllegalStateException that has no message of its own logs "Exception
            // occurred: IllegalStateException".
            val logMessage = message ?: "Exception occurred: ${throwable.message ?: throwable::class.simpleName}"
            logger.e(logMessage, throwable)

            allAttrs.keys.forEach { key ->
                logger.removeAttribute(key)
            }
        }
    }
    
    /**
     * Executes a block of code with automatic error handling and logging.
     * Catches any exception, logs it with the provided context, and returns null on failure.
     * 
     * @param operation Description of the operation being performed
     * @param attrs Key value pairs of additional tags to add
     * @param jobId The id associated with the log
     * @param block The code block to execute
     * @return The result of the block, or null if an exception occurred
     */
    inline fun <T> catching(
        operation: String,
        attrs: Map<String, Any> = emptyMap(),
        jobId: String? = null,
        block: () -> T
    ): T? {
        // Only Exception is caught; Errors such as OutOfMemoryError still propagate.
        return try {
            block()
        } catch (e: Exception) {
            // The right-hand map wins, so this "operation" replaces any "operation" key in attrs.
            val errorAttrs = attrs + mapOf("operation" to operation)
            logException(
                throwable = e,
                message = "Exception in operation: $operation",
                attrs = errorAttrs,
                jobId = jobId
            )
            // A block that itself returns null gives the same result as a failure.
            null
        }
    }
    
    /**
     * Executes a block of code with automatic error handling and logging.
     * Catches any exception, logs it with the provided context, and returns a default value on failure.
     * 
     * @param operation Description of the operation being performed
     * @param defaultValue Value to return if an exception occurs
     * @param attrs Key value pairs of additional tags to add
     * @param jobId The id associated with the log
     * @param block The code block to execute
     * @return The result of the block, or defaultValue if an exception occurred
     */
    inline fun <T> catchingWithDefault(
        operation: String,
        defaultValue: T,
        attrs: Map<String, Any> = emptyMap(),
        jobId: String? = null,
        block: () -> T
    ): T {
        return try {
            block()
        } catch (e: Exception) {
            // The default is logged through toString(), so a null default is logged as "null".
            val errorAttrs = attrs + mapOf(
                "operation" to operation,
                "default_value" to defaultValue.toString()
            )
            logException(
                throwable = e,
                message = "Exception in operation: $operation, returning default value",
                attrs = errorAttrs,
                jobId = jobId
            )
            defaultValue
        }
    }
}

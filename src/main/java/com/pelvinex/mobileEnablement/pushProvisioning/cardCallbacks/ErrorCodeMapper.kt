/*
 * Maps Samsung Pay's integer error codes to text through one shared instance. The private
 * constructor makes getInstance the only way to reach it.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.cardCallbacks

/** Samsung Pay's error codes, in words. */
class ErrorCodeMapper private constructor() {
    private val messages = mapOf(
        -1 to "Samsung Pay internal error",
        -2 to "Invalid input",
        -3 to "Not supported",
        -4 to "Not found",
        -5 to "Already done",
        -6 to "Not allowed",
        -7 to "User canceled",
        -21 to "No network",
        -22 to "Server did not respond",
    )

    /**
     * Unknown codes fall back to text with the number, so -99 gives "Samsung Pay error -99".
     */
    fun getMessage(code: Int) = messages[code] ?: "Samsung Pay error $code"

    companion object {
        private val instance = ErrorCodeMapper()

        @JvmStatic
        fun getInstance() = instance
    }
}

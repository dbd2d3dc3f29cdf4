package io.castle.highwind.android

/**
 * Codes of location accuracies in metres, in order: 1 to 10, then each d * 10^k (d 1 to 10) up to
 * 10^7, then 255 for a negative accuracy.
 */
object LocationAccuracy {
    @JvmField
    val codes: LinkedHashMap<Int, Int> = LinkedHashMap<Int, Int>().apply {
        (1..10).forEach { put(it, size) }
        var scale = 10
        while (scale < 10_000_000) {
            (2..10).forEach { putIfAbsent(it * scale, size) }
            scale *= 10
        }
        put(255, size)
    }
}

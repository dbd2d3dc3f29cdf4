package io.castle.highwind.android

/** A quantity over a window: its mean and its standard deviation. */
data class Measurement(val mean: Double, val stdDev: Double) {
    companion object {
        fun of(values: List<Double>): Measurement {
            if (values.isEmpty()) return Measurement(0.0, 0.0)
            val mean = values.average()
            return Measurement(mean, kotlin.math.sqrt(values.sumOf { (it - mean) * (it - mean) } / values.size))
        }
    }
}

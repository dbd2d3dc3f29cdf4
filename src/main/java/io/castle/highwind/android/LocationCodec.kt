package io.castle.highwind.android

/** A coordinate as successive cells: each step splits the current range into 16 and keeps the one the value falls in. */
object LocationCodec {
    @JvmField val latitudeRange: Array<Double> = arrayOf(-90.0, 90.0)
    @JvmField val longitudeRange: Array<Double> = arrayOf(-180.0, 180.0)
    @JvmField val splitter = RangeSplitter()
}

class RangeSplitter {
    /** {index of the cell (0-15), the cell's range}. */
    fun split(range: Array<Double>, value: Double): Array<Any> {
        val width = (range[1] - range[0]) / 16
        val index = ((value - range[0]) / width).toInt().coerceIn(0, 15)
        val start = range[0] + index * width
        return arrayOf(index, arrayOf(start, start + width))
    }
}

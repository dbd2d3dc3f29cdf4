/*
 * Holds one timestamped sensor reading with its source and output type.
 */
package io.castle.highwind.android

data class SensorOutput(
    val source: SensorSource,
    val outputType: SensorOutputType,
    val timestamp: Long,
    val vector: SensorVector
)

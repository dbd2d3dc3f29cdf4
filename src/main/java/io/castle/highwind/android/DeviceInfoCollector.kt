package io.castle.highwind.android

/** The base of the device fact readers. */
open class DeviceInfoCollector

package io.castle.highwind.android

/** A collector's encoded entries and how many there are. */
data class CollectResult(val payload: String, val count: Int)

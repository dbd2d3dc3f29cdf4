package io.castle.highwind.android

/** Collects entries into an encoded result; a subclass writes either collect or collectReadouts. */
abstract class BaseCollector(@JvmField val collectId: String) {

    open fun collect(): CollectResult = collectReadouts()

    open fun collectReadouts(): CollectResult = collect()

    fun add(contents: MutableList<String>, entry: ReadoutEntry) {
        contents.add(entry.encode())
    }

    fun build(contents: Array<String>): CollectResult = CollectResult(contents.joinToString(""), contents.size)

    /** The type code for a value of this kind. */
    fun typeCodeOf(value: Any?): Int = when (value) {
        null -> 0
        is Boolean -> 4
        is Int, is Long, is Short, is Byte -> 6
        is Float, is Double -> 7
        else -> 5
    }
}

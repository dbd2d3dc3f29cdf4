package com.pelvinex.mobileEnablement.pushProvisioning

import java.lang.reflect.Method

/** A decoder state whose position a resolved step method moves on. */
open class Indexed {
    @JvmField
    var index = 0
}

/**
 * Resolves the helper methods that the string decoders call by id. The helpers hand each value on
 * as it is (they decode nothing); the step helpers move a decoder state to its next position.
 */
object MethodResolver {
    // Step ids of the decoders that read two values at a time.
    private val blockSteps = setOf(-1611848801, 898411618)
    private val singleArgumentNames = mapOf(-952842767 to "widen", -953065239 to "same", -952953235 to "same")

    // The cache keeps nothing: every call site resolves its method.
    @JvmStatic fun lookup(id: Int): Method? = null
    @JvmStatic fun getCached(id: Int): Method? = null
    @JvmStatic fun cached(id: Int): Method? = null
    @JvmStatic fun cachedMethod(id: Int): Method? = null
    @JvmStatic fun getCachedMethod(id: Int): Method? = null

    @JvmStatic fun resolve(a: Char, b: Int, c: Int, id: Int, d: Boolean, name: String, types: Array<out Class<*>?>): Method {
        val method = when {
            types.size == 2 && types[0] == Any::class.java -> if (id in blockSteps) "advanceBlock" else "advance"
            types.size == 1 -> singleArgumentNames[id] ?: "charOf"
            else -> "mix"
        }
        return MethodResolver::class.java.getMethod(method, *types)
    }

    @JvmStatic fun resolveMethod(a: Char, b: Int, c: Int, id: Int, d: Boolean, name: String, types: Array<out Class<*>?>) = resolve(a, b, c, id, d, name, types)
    @JvmStatic fun load(a: Char, b: Int, c: Int, id: Int, d: Boolean, name: String, types: Array<out Class<*>?>) = resolve(a, b, c, id, d, name, types)
    @JvmStatic fun loadMethod(a: Char, b: Int, c: Int, id: Int, d: Boolean, name: String, types: Array<out Class<*>?>) = resolve(a, b, c, id, d, name, types)

    @JvmStatic fun advance(state: Any, same: Any) { (state as Indexed).index += 1 }
    @JvmStatic fun advanceBlock(state: Any, same: Any) { (state as Indexed).index += 2 }
    @JvmStatic fun widen(value: Int): Long = value.toLong()
    @JvmStatic fun same(value: Int): Int = value
    @JvmStatic fun charOf(value: Int): Char = value.toChar()
    @JvmStatic fun mix(value: Int, previous: Int): Char = value.toChar()
    @JvmStatic fun mix(value: Int, b: Int, c: Int, d: Int): Char = value.toChar()
    @JvmStatic fun mix(value: Long, b: Long, c: Long): Char = value.toInt().toChar()
    @JvmStatic fun mix(value: Long, position: Long, key: Long, seed: Int): Long = value
    @JvmStatic fun mix(value: Int, state: Any, same: Any): Long = value.toLong()
    @JvmStatic fun mix(state: Any, value: Int, same: Any, other: Any): Int = value
}

package com.pelvinex.mobileEnablement.pushProvisioning.handler

/** Handles events of type E, answering through callbacks of type C. */
interface EventHandler<C, E> {
    suspend fun process(event: E)
}

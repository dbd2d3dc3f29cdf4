@file:Suppress("INVISIBLE_REFERENCE") // kaverit 2.10, the newest served, keeps TypeReference internal to Kotlin

package io.torbetia.scribeupsdk.ui.merchant

import androidx.lifecycle.SavedStateHandle
import org.kodein.type.TypeReference

/**
 * Captures SavedStateHandle as a generic Kodein type token.
 */
internal class SavedStateHandleTypeReference : TypeReference<SavedStateHandle>()

/*
 * Holds one optional name, read and written by ModuleTypeJsonAdapter.
 */
package com.dalratix.docv.capturesdk.common.network.model.stepup.modules

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ModuleType(val name: String?)

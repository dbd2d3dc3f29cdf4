package com.dalratix.docv.capturesdk.common.network.model.stepup.modules

import com.squareup.moshi.JsonClass

/** A module's submission; its data is optional. */
@JsonClass(generateAdapter = true)
data class ModuleSubmissionRequest(
    val moduleType: String,
    val moduleVersion: String,
    val moduleId: String,
    val moduleData: ModuleData? = null,
)

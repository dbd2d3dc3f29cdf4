package com.dalratix.docv.capturesdk.common.network.model.stepup.modules

/** A module's own data: free-form JSON, whose keys depend on the module type. */
typealias ModuleData = Map<String, Any?>

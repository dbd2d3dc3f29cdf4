package com.dalratix.idplus.device.internal.viewModel.location

/** Which accuracy of a location LocationHelper.getAccuracy reads. */
enum class AccuracyMetric {
    VERTICAL,
    HORIZONTAL,
    SPEED,
}

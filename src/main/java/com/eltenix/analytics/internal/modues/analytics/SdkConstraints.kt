package com.eltenix.analytics.internal.modues.analytics

class SdkConstraints {
    companion object {
        // The waiting time for receiving of A/B server config
        var abConfigWaiting: Double = 0.0

        // The waiting time for receiving of A/B test group
        var abGroupWaiting: Double = 10.0

        // SDK version
        var sdkVersion: String = "2.5.0"
    }
}

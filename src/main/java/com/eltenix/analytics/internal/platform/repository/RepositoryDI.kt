/*
 * Builds the SDK's platform repositories from one Android Context, creating each one lazily on
 * first access and reusing it afterwards.
 */
package com.eltenix.analytics.internal.platform.repository

import android.content.Context
import com.eltenix.analytics.internal.platform.repository.android.AndroidApplication
import com.eltenix.analytics.internal.platform.repository.android.AndroidConstants
import com.eltenix.analytics.internal.platform.repository.android.AndroidContextAPI
import com.eltenix.analytics.internal.platform.repository.playservice.ReferrerClient
import com.eltenix.analytics.internal.platform.repository.utils.ElteNixUdid

internal class RepositoryDI(val context: Context) {

    /**
     * In PUBLICATION mode, concurrent first reads may each run the initializer without a lock, but
     * all readers get the first stored value, so extra instances may be built and then discarded.
     */
    internal val applicationRepository: ApplicationRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        ApplicationRepository(
            AndroidApplication(context)
        )
    }

    /**
     * Of the three dependencies, only AndroidContextAPI receives the context.
     */
    internal val deviceRepository: DeviceRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        DeviceRepository(
            AndroidConstants(),
            AndroidContextAPI(context),
            ElteNixUdid()
        )
    }

    internal val googleApiRepository: GoogleApiRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        GoogleApiRepository(context)
    }

    internal val playServiceRepository: PlayServiceRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        PlayServiceRepository(ReferrerClient(context))
    }

    internal val huaweiApiRepository: HuaweiApiRepository by lazy(LazyThreadSafetyMode.PUBLICATION) {
        HuaweiApiRepository(context)
    }
}

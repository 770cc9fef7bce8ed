/*
 * A function object that returns a new AnalyticsLogic, built from the stored services factory and
 * Android context, each time it is invoked.
 */
package com.eltenix.analytics.internal.core

import android.content.Context

import com.eltenix.analytics.internal.modues.analytics.AnalyticsLogic

@Suppress("FunctionName")
internal class ModulesFactoryAnalyticsLogic2(
    private val servicesFactory: IServicesFactory,
    private val context: Context
) : () -> AnalyticsLogic {
    override fun invoke() = AnalyticsLogic(servicesFactory, context)
}

/*
 * A function object whose invoke builds a new PurchasesLogic from the stored services factory on
 * every call.
 */
package com.eltenix.analytics.internal.core

import com.eltenix.analytics.internal.modues.purchases.PurchasesLogic

@Suppress("FunctionName")
internal class ModulesFactoryPurchasesLogic2(
    private val servicesFactory: IServicesFactory
) : () -> PurchasesLogic {
    override fun invoke() = PurchasesLogic(servicesFactory)
}

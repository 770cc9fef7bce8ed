/*
 * Forwards purchase analytics calls to an IPurchases implementation once initialize has set one,
 * and runs each call on QueueManager's incoming queue. Each queued block reads the logic reference
 * when it runs. If the reference is still null, the call logs an error, answers false, or both;
 * autoPurchaseIsInitialized alone does nothing. Payment and history events first go through
 * ValidatorRules and are forwarded only when validation returns data and Validator does not
 * exclude the event's short key.
 */
package com.eltenix.analytics.internal.modues.purchases

import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class PurchasesProxy : IPurchasesProxy {
    /**
     * Null until initialize runs; because it is read inside each queued block, the value used is
     * the one present when the block executes, not when the method was called.
     */
    private var purchasesLogic: IPurchases? = null

    /**
     * Only logs the error and neither checks nor throws, so every caller must return on its own
     * afterwards.
     */
    private fun validateInitialization(name: String) {
        Logger.error("In the $name method an error has occurred: The SDK is not initialized yet!")
    }

    /**
     * Set directly rather than through the queue, so blocks that have not run yet will see this
     * value.
     */
    override fun initialize(purchasesLogic: IPurchases) {
        this.purchasesLogic = purchasesLogic
    }

    override fun isNeedRestoreHistory(callBack: (Boolean) -> Unit) {
        QueueManager.runIncoming {
            val purchasesLogic = this@PurchasesProxy.purchasesLogic
            // Unlike isRestoreTransactionHistoryRequired, a missing logic answers false here
            // without logging anything.
            if (purchasesLogic != null)
                purchasesLogic.isNeedRestoreHistory(callBack)
            else
                callBack(false)
        }
    }

    override fun isRestoreTransactionHistoryRequired(block: (Boolean) -> Unit) {
        QueueManager.runIncoming {
            val purchasesLogic = this@PurchasesProxy.purchasesLogic
            if (purchasesLogic == null) {
                // The block gets false before the error is logged, so callers still receive an
                // answer before initialization.
                block(false)
                validateInitialization("isRestoreTransactionHistoryRequired")
            } else {
                purchasesLogic.isRestoreTransactionHistoryRequired(block)
            }
        }
    }

    override fun realCurrencyPayment(
        orderId: String,
        price: Double,
        productId: String,
        currencyCode: String
    ) {
        QueueManager.runIncoming {
            val purchasesLogic = this@PurchasesProxy.purchasesLogic
            if (purchasesLogic == null) {
                validateInitialization("realCurrencyPayment")
                return@runIncoming
            }

            // A null result means the input was rejected and the event is dropped; otherwise the
            // validated fields are forwarded, not the raw arguments.
            val data = ValidatorRules.validatePayment(
                "RealCurrencyPayment",
                orderId,
                price,
                productId,
                currencyCode
            )
            if (data != null && !Validator.isExcluded("rp")) {
                this@PurchasesProxy.purchasesLogic?.realCurrencyPayment(
                    data.orderId,
                    data.price,
                    data.productId,
                    data.currencyCode
                )
            }
        }
    }

    override fun autoPayment(
        orderId: String,
        price: Double,
        productId: String,
        purchaseToken: String,
        currencyCode: String,
        paymentType: Int
    ) {
        QueueManager.runIncoming {
            val purchasesLogic = this@PurchasesProxy.purchasesLogic
            if (purchasesLogic == null) {
                validateInitialization("autoPayment")
                return@runIncoming
            }
            //0 = inapp, otherwise subscription
            val validatorKey =
                if (paymentType == 0) "AutoPurchasePayment" else "AutoSubscriptionPayment"
            // Only paymentType 0 uses the purchase rule; any other value, such as 1 or -1, is
            // validated as a subscription. purchaseToken and paymentType are forwarded without
            // validation.
            val data =
                ValidatorRules.validatePayment(validatorKey, orderId, price, productId, currencyCode)
            if (data != null && !Validator.isExcluded("ap")) {
                this@PurchasesProxy.purchasesLogic?.autoPayment(
                    data.orderId,
                    data.price,
                    data.productId,
                    purchaseToken,
                    data.currencyCode,
                    paymentType
                )
            }
        }
    }

    override fun subscriptionPayment(
        orderId: String,
        price: Double,
        productId: String,
        currencyCode: String
    ) {
        QueueManager.runIncoming {
            val purchasesLogic = this@PurchasesProxy.purchasesLogic
            if (purchasesLogic == null) {
                validateInitialization("subscriptionPayment")
                return@runIncoming
            }

            val data = ValidatorRules.validatePayment(
                "SubscriptionPayment",
                orderId,
                price,
                productId,
                currencyCode
            )
            if (data != null && !Validator.isExcluded("sbs")) {
                this@PurchasesProxy.purchasesLogic?.subscriptionPayment(
                    data.orderId,
                    data.price,
                    data.productId,
                    data.currencyCode
                )
            }
        }
    }

    /**
     * With no logic set, this does nothing and logs no error.
     */
    override fun autoPurchaseIsInitialized() {
        QueueManager.runIncoming {
            this@PurchasesProxy.purchasesLogic?.autoPurchaseIsInitialized()
        }
    }

    override fun subscriptionHistory(purchaseList: List<String>) {
        QueueManager.runIncoming {
            val purchasesLogic = this@PurchasesProxy.purchasesLogic
            if (purchasesLogic == null) {
                validateInitialization("subscriptionHistory")
                return@runIncoming
            }

            // Each validated element is turned back into a String with toString before forwarding;
            // a null result or the excluded "sbsr" key drops the whole list.
            val validatedHistory = ValidatorRules.validateSubscriptionHistory(purchaseList)
            if (validatedHistory != null && !Validator.isExcluded("sbsr")) {
                val historyList = validatedHistory.map { it.toString() }
                purchasesLogic.subscriptionHistory(historyList)
            }
        }
    }
}

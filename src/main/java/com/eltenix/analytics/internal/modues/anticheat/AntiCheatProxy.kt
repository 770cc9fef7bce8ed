/*
 * Checks a payment receipt on the anti-cheat queue before passing it to the logic set by
 * initialize. With no logic, the handler gets ReceiptInternalError. If any argument fails the
 * not-null-or-empty check, it gets ReceiptNotValid. With valid arguments, a Receipt is built and
 * the logic takes over the handler. So the proxy itself calls the handler at most once, and only
 * for these two failures.
 */
package com.eltenix.analytics.internal.modues.anticheat

import com.eltenix.analytics.external.anticheat.DTDReceiptStatus
import com.eltenix.analytics.external.anticheat.DTDVerifyResponse
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator

class AntiCheatProxy : IAntiCheatProxy {

    private val method = "AntiCheat"
    private val receiptArg = "The receipt name argument value"
    private val signatureArg = "The signature name argument value"
    private val publicKeyArg = "The publicKey name argument value"
    /**
     * This stays null until initialize is called, and every check reads it on the queue.
     */
    private var antiCheatLogic: IAntiCheatLogic? = null

    override fun initialize(antiCheatLogic: IAntiCheatLogic) {
        this.antiCheatLogic = antiCheatLogic
    }

    override fun verifyPaymentWithCompletion(
        receipt: String,
        signature: String,
        publicKey: String,
        completionHandler: (response: DTDVerifyResponse) -> Unit
    ) {
        // The handler is invoked on the anti-cheat queue, not on the caller's thread.
        QueueManager.runAntiCheatQueue {
            val proxyStatus = if (antiCheatLogic != null) {
                // Every argument is validated so that each invalid one gets reported
                val isReceiptValid = Validator.notNullOrEmpty(method, receiptArg, receipt)
                val isSignatureValid = Validator.notNullOrEmpty(method, signatureArg, signature)
                val isPublicKeyValid = Validator.notNullOrEmpty(method, publicKeyArg, publicKey)
                if (isReceiptValid && isSignatureValid && isPublicKeyValid) {
                    antiCheatLogic?.verifyPaymentWithCompletion(
                        Receipt(receipt, signature, publicKey),
                        completionHandler
                    )
                    // A null here means the logic now owns the handler, so the proxy must not call
                    // it.
                    null
                } else {
                    DTDVerifyResponse(DTDReceiptStatus.ReceiptNotValid, null)
                }
            } else {
                Logger.error("In the verifyPayment method an error has occurred: The SDK is not initialized yet!")
                DTDVerifyResponse(DTDReceiptStatus.ReceiptInternalError, null)
            }

            proxyStatus?.let {
                completionHandler.invoke(it)
            }
        }
    }
}

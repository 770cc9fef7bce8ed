/*
 * Most public methods here hand their work to QueueManager.runIncoming. Inside the queued block
 * they check that initialize has stored an IAnalytics, validate the arguments through
 * ValidatorRules and ask Validator.isExcluded whether this event kind is filtered out. Only then
 * do they forward the checked values. Before initialize, event methods log an error and drop the
 * call, while getters answer their completion handler with a fallback value. initialize also
 * registers a lifecycle listener that turns foreground and background transitions into
 * startActivity and stopActivity on the same queue.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters
import com.eltenix.analytics.internal.backend.ConfigEntry
import com.eltenix.analytics.internal.backend.repository.api.API
import com.eltenix.analytics.internal.lifecycle.ILifecycle
import com.eltenix.analytics.internal.lifecycle.ILifecycleRepository
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.queue.QueueManager
import com.eltenix.analytics.internal.validator.Validator
import com.eltenix.analytics.internal.validator.ValidatorRules

internal class AnalyticsProxy : IAnalyticsProxy {
    /**
     * Null until initialize runs. Each queued block reads it when the block executes, not when the
     * block was queued, so a call queued before initialize that runs after it sees the stored
     * value.
     */
    private var analyticsLogic: IAnalytics? = null
    /**
     * Both callbacks are placed on the incoming queue like the public calls rather than run on the
     * caller's thread, and they do nothing while analyticsLogic is null.
     */
    private val lifecycleListener = object : ILifecycle {
        override fun onEnterForeground() {
            QueueManager.runIncoming {
                analyticsLogic?.startActivity()
            }
        }

        override fun onEnterBackground() {
            QueueManager.runIncoming {
                analyticsLogic?.stopActivity()
            }
        }
    }

    /**
     * The target is stored directly, outside the queue, before the listener is registered. Calling
     * this again passes the same listener object to the repository once more.
     */
    override fun initialize(analyticsLogic: IAnalytics, lifecycleRepository: ILifecycleRepository) {
        this.analyticsLogic = analyticsLogic
        lifecycleRepository.addLifeCycleListener(lifecycleListener)
    }

    /**
     * Despite its name it checks nothing: it only logs the not-initialized error naming the public
     * call. Each caller does the null check itself and returns right after calling this.
     */
    private fun validateInitialization(methodName: String) {
        Logger.error("In the $methodName method an error has occurred: The SDK is not initialized yet!", null)
    }

    override fun adImpression(
        network: String,
        revenue: Double,
        placement: String,
        unit: String
    ) {
        // Validation happens inside the queued block, so adImpression returns before its arguments
        // are checked.
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                validateInitialization("adImpression")
                return@runIncoming
            }
            // A null result from the validator drops the event; the values forwarded below come
            // from the validated object, not from the raw arguments.
            val validatedParams =
                ValidatorRules.validateAdImpression(network, revenue, placement, unit) ?: return@runIncoming
            // Exclusion is checked only after validation passes, keyed by this event's kind with a
            // null second argument.
            if (Validator.isExcluded("adrv", null)) return@runIncoming
            analyticsLogic?.adImpression(
                validatedParams.network,
                validatedParams.revenue,
                validatedParams.placement,
                validatedParams.unit
            )
        }
    }

    override fun currencyAccrual(
        currencyName: String,
        currencyAmount: Int,
        source: String,
        accrualType: DTDAccrualType
    ) {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                validateInitialization("currencyAccrual")
                return@runIncoming
            }
            // currencyAmount and accrualType are forwarded as passed; only the name and source
            // come from the validated object.
            val validatedParams =
                ValidatorRules.validateCurrencyAccrual(currencyName, currencyAmount, source) ?: return@runIncoming
            // The raw source, not the validated one, is the second argument of the exclusion
            // check.
            if (Validator.isExcluded("ca", source)) return@runIncoming
            analyticsLogic?.currencyAccrual(
                validatedParams.currencyName,
                currencyAmount,
                validatedParams.source,
                accrualType
            )
        }
    }

    override fun currentBalance(balances: Map<String, Long>) {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                validateInitialization("currentBalance")
                return@runIncoming
            }
            // Here validation runs before the exclusion check and its null result is tested only
            // afterwards, so the validator sees the balances even when the event is then excluded.
            val validatedParams = ValidatorRules.validateCurrentBalance(balances)
            if (Validator.isExcluded("cb", null)) return@runIncoming
            validatedParams ?: return@runIncoming
            analyticsLogic?.currentBalance(validatedParams)
        }
    }

    override fun customEvent(eventName: String, parameters: Map<String, Any?>) {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                validateInitialization("customEvent")
                return@runIncoming
            }
            val validatedParams =
                ValidatorRules.validateCustomEvent(eventName, parameters) ?: return@runIncoming
            // Custom events are checked for exclusion by the raw eventName rather than
            // validatedParams.name.
            if (Validator.isExcluded("ce", eventName)) return@runIncoming
            analyticsLogic?.customEvent(validatedParams.name, validatedParams.params)
        }
    }

    override fun finishProgressionEvent(
        eventName: String,
        parameters: DTDFinishProgressionEventParameters
    ) {
        // The parameters object is cloned before the block is queued so that validation works on
        // a snapshot; the caller may keep mutating its own instance after this method returns
        // without changing what gets sent.
        val params = parameters.clone()
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                validateInitialization("finishProgressionEvent")
                return@runIncoming
            }
            val validatedParams =
                ValidatorRules.validateFinishProgressionEvent(eventName, params) ?: return@runIncoming
            // The same kind key is used by startProgressionEvent, so both ends of a progression go
            // through one exclusion rule per name.
            if (Validator.isExcluded("pe", eventName)) return@runIncoming
            analyticsLogic?.finishProgressionEvent(validatedParams.eventName, validatedParams.parameters)
        }
    }

    /**
     * Read directly on the caller's thread, not through the queue. Before initialize it falls back
     * to the eventParamsCount of the configuration returned by
     * ConfigEntry.setDefaultConfiguration().
     */
    override val customEventParamsCount: Int
        get() {
            return analyticsLogic?.customEventParamsCount ?: ConfigEntry.setDefaultConfiguration().eventParamsCount
        }

    /**
     * Before initialize, the handler is called with 0 from the queued block and the error is
     * logged afterwards. Once initialized, the handler is passed on and the IAnalytics decides
     * when to call it.
     */
    override fun getCurrentLevel(completionHandler: (Int) -> Unit) {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                completionHandler(0)
                validateInitialization("getCurrentLevel")
                return@runIncoming
            }
            analyticsLogic?.getCurrentLevel(completionHandler)
        }
    }

    /**
     * Answers synchronously with API.TEST_CUSTOM_URL; it never goes through the queue and does not
     * depend on initialize.
     */
    override fun getCustomUrl(value: (String) -> Unit) {
        value(API.TEST_CUSTOM_URL)
    }

    /**
     * Before initialize the handler receives an empty string, as with the other string getters
     * below.
     */
    override fun getDeviceId(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                completionHandler("")
                validateInitialization("getDeviceId")
                return@runIncoming
            }
            analyticsLogic?.getDeviceId(completionHandler)
        }
    }

    override fun getObfuscatedAccountId(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                completionHandler("")
                validateInitialization("getObfuscatedAccountId")
                return@runIncoming
            }
            analyticsLogic?.getObfuscatedAccountId(completionHandler)
        }
    }

    override fun getProxyUrl(value: (String) -> Unit) {
        value(API.TEST_PROXY_URL)
    }

    override fun getSDKVersion(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                completionHandler("")
                validateInitialization("getSDKVersion")
                return@runIncoming
            }
            analyticsLogic?.getSDKVersion(completionHandler)
        }
    }

    /**
     * Before initialize, availability is reported as true.
     */
    override fun getTrackingAvailability(completionHandler: (Boolean) -> Unit) {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                completionHandler(true)
                validateInitialization("getTrackingAvailability")
                return@runIncoming
            }
            analyticsLogic?.getTrackingAvailability(completionHandler)
        }
    }

    override fun getUserId(completionHandler: (String) -> Unit) {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                completionHandler("")
                validateInitialization("getUserId")
                return@runIncoming
            }
            analyticsLogic?.getUserId(completionHandler)
        }
    }

    override fun levelUp(
        level: Int,
        balances: Map<String, Long>
    ) {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                validateInitialization("levelUp")
                return@runIncoming
            }
            // The level is forwarded as passed; only the balances come from the validator. As in
            // currentBalance, the exclusion check sits between validation and the null test of its
            // result.
            val validatedParams = ValidatorRules.validateLevelUp(level, balances.toMap())
            if (Validator.isExcluded("lu", null)) return@runIncoming
            validatedParams ?: return@runIncoming
            analyticsLogic?.levelUp(level, validatedParams)
        }
    }

    override fun referrer(utmData: Map<DTDReferralProperty, String>) {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                validateInitialization("referrer")
                return@runIncoming
            }
            val validatedParams = ValidatorRules.validateReferrer(utmData) ?: return@runIncoming
            if (Validator.isExcluded("rf", null)) return@runIncoming
            analyticsLogic?.referrer(validatedParams)
        }
    }

    override fun replaceUserId(fromUserId: String, toUserId: String) {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                validateInitialization("replaceUserId")
                return@runIncoming
            }
            // Unlike the event methods, a rejected user id change is announced through
            // notifyThatMethodExecutionWasCanceled, and no exclusion check applies.
            val validatedParams =
                ValidatorRules.validateReplaceUserId("replaceUserId", fromUserId, toUserId)
            if (validatedParams == null) {
                ValidatorRules.notifyThatMethodExecutionWasCanceled("replaceUserId")
                return@runIncoming
            }
            analyticsLogic?.replaceUserId(validatedParams.prevUserName, validatedParams.userName)
        }
    }

    /**
     * No validation or exclusion: once initialized, the request to send buffered events is
     * forwarded as is.
     */
    override fun sendBufferedEvents() {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                validateInitialization("sendBufferedEvents")
                return@runIncoming
            }
            analyticsLogic?.sendBufferedEvents()
        }
    }

    override fun setCurrentLevel(currentLevel: Int) {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                validateInitialization("setCurrentLevel")
                return@runIncoming
            }
            // The bounds handed to inInterval are 1 and Integer.MAX_VALUE - 1. A level it rejects,
            // for example -5, is not forwarded but reported as canceled under the SetCurrentLevel
            // name.
            if (Validator.inInterval("SetCurrentLevel", "The level argument value", currentLevel, 1, Integer.MAX_VALUE - 1)) {
                analyticsLogic?.setCurrentLevel(currentLevel)
            } else {
                ValidatorRules.notifyThatMethodExecutionWasCanceled("SetCurrentLevel")
            }
        }
    }

    override fun setCustomUrl(value: String) {
        // Writes the static API field at once on the caller's thread, so getCustomUrl sees the new
        // value immediately, independent of anything still queued.
        API.TEST_CUSTOM_URL = value
    }

    override fun setProxyUrl(value: String) {
        API.TEST_PROXY_URL = value
    }

    override fun setTrackingAvailability(value: Boolean) {
        // The change is applied when the queued block runs, not when this method returns.
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                validateInitialization("setTrackingAvailability")
                return@runIncoming
            }
            analyticsLogic?.setTrackingAvailability(value)
        }
    }

    override fun setUserId(newUserId: String) {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                validateInitialization("SetUserId")
                return@runIncoming
            }
            // validateUserId returns the id to use, or null to cancel. A cancellation is announced
            // under the SetUserId name.
            val userId = ValidatorRules.validateUserId("SetUserId", newUserId)
            if (userId == null) {
                ValidatorRules.notifyThatMethodExecutionWasCanceled("SetUserId")
                return@runIncoming
            }
            analyticsLogic?.setUserId(userId)
        }
    }

    override fun socialNetworkConnect(socialNetwork: String) {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                validateInitialization("socialNetworkConnect")
                return@runIncoming
            }
            // The validated network name, not the raw argument, is both the exclusion key and the
            // forwarded value.
            val connect = ValidatorRules.validateSocialNetworkConnect(socialNetwork) ?: return@runIncoming
            if (Validator.isExcluded("sc", connect)) return@runIncoming
            analyticsLogic?.socialNetworkConnect(connect)
        }
    }

    override fun socialNetworkPost(socialNetwork: String, reason: String) {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                validateInitialization("socialNetworkPost")
                return@runIncoming
            }
            val params = ValidatorRules.validateSocialNetworkPost(socialNetwork, reason) ?: return@runIncoming
            // The whole validated object is handed to isExcluded, while only its name and reason
            // are forwarded.
            if (Validator.isExcluded("sp", params)) return@runIncoming
            analyticsLogic?.socialNetworkPost(params.name, params.reason)
        }
    }

    /**
     * Unlike the event methods, a missing IAnalytics is not logged here; the call is skipped
     * without an error.
     */
    override fun startActivity() {
        QueueManager.runIncoming {
            analyticsLogic?.startActivity()
        }
    }

    override fun startProgressionEvent(
        eventName: String,
        parameters: DTDStartProgressionEventParameters
    ) {
        // Cloned before queuing, for the same reason as in finishProgressionEvent.
        val params = parameters.clone()
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                validateInitialization("startProgressionEvent")
                return@runIncoming
            }
            val validatedParams = ValidatorRules.validateStartProgressionEvent(eventName, params) ?: return@runIncoming
            if (Validator.isExcluded("pe", eventName)) return@runIncoming
            // eventName is forwarded raw here, whereas finishProgressionEvent forwards the
            // validated name.
            analyticsLogic?.startProgressionEvent(eventName, validatedParams)
        }
    }

    override fun stopActivity() {
        QueueManager.runIncoming {
            analyticsLogic?.stopActivity()
        }
    }

    override fun tutorial(step: Int) {
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                validateInitialization("tutorial")
                return@runIncoming
            }
            // The validated step replaces the raw one and is also the second argument of the
            // exclusion check.
            val validatedParams = ValidatorRules.validateTutorial(step) ?: return@runIncoming
            if (Validator.isExcluded("tr", validatedParams)) return@runIncoming
            analyticsLogic?.tutorial(validatedParams)
        }
    }

    override fun virtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        resources: Map<String, Int>
    ) {
        // The caller's map is copied before the block is queued for the same reason as the cloned
        // progression parameters: the queued block may run after the caller has changed the
        // original map.
        val validatedResources = resources.toMap()
        QueueManager.runIncoming {
            if (analyticsLogic == null) {
                validateInitialization("virtualCurrencyPayment")
                return@runIncoming
            }
            val validatedParams = ValidatorRules.validateVirtualCurrencyPayment(
                purchaseId,
                purchaseType,
                purchaseAmount,
                validatedResources
            ) ?: return@runIncoming
            // Exclusion is keyed by the raw purchaseId. purchaseAmount is forwarded as passed,
            // while the resources come from the validator's boundedResources rather than the
            // copied map.
            if (Validator.isExcluded("vp", purchaseId)) return@runIncoming
            analyticsLogic?.virtualCurrencyPayment(
                validatedParams.purchaseId,
                validatedParams.purchaseType,
                purchaseAmount,
                validatedParams.boundedResources
            )
        }
    }

}

/*
 * Builds an in-app bidding result for one bidder. createBid returns null when the bidding object
 * or the bidder ID is missing. Otherwise it wraps the ad object, the mediator data and a new event
 * hub on the SDK event bus into a BidderRequest, then into a BidRequest carried by a BidResult
 * with a new callback holder.
 */
package p.haeg.w

import com.mibefen.sdk.engine.adnetworks.inappbidding.InAppBidding

internal class InAppBiddingProvider : BiddingContract {
    override fun createBid(
        adObject: Any?,
        inAppBidding: InAppBidding?,
        mediatorExtraData: MediatorExtraData,
        nativeFormatClass: BidFormat,
        bidderID: String?,
    ): BidResult? {
        if (inAppBidding == null) return null

        if (bidderID == null) return null

        val networkParams = AdNetworkParams(
            adObject = adObject,
            adCallback = AdCallback(),
            mediatorExtraData = mediatorExtraData,
            eventHub = AdEventHub(SdkCore.eventBus()),
            inAppBidding = inAppBidding,
        )
        val bidderRequest = BidderRequest(
            networkParams = networkParams,
            bidderNameId = bidderID,
        )
        return BidResult(
            bidCallback = BidCallbackHolder(),
            request = BidRequest(
                inAppBidding,
                null,
                bidderRequest,
                mediatorExtraData,
                nativeFormatClass,
                null,
            )

        )
    }
}

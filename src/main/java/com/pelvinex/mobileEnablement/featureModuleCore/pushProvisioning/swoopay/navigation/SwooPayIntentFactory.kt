/*
 * Builds the Intent that opens SwooPay's deep link, adding the session id and card brand as query
 * parameters.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.swoopay.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.pelvinex.mobileEnablement.pushProvisioningService.model.PushProvisioningModels

/** Opens SwooPay's deep link for the card's wallet session. */
object SwooPayIntentFactory {
    /**
     * The card information is not read. buildUpon keeps the link's own query parameters, and
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the Intent.
     */
    fun create(context: Context, information: PushProvisioningModels.CardInformation, sessionId: String, cardBrand: String, deeplinkUrl: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUrl).buildUpon()
            .appendQueryParameter("sessionId", sessionId)
            .appendQueryParameter("cardBrand", cardBrand)
            .build())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}

/*
 * Passes the upload of file to uploadUrl to the view model and returns its Result unchanged.
 */
package io.torbetia.scribeupsdk.ui.merchant

import io.torbetia.scribeupsdk.data.api.Result
import java.io.File

internal suspend fun uploadFinalHtml(fragment: MerchantLoginFragment, uploadUrl: String, file: File): Result<Unit> {
    return fragment.viewModel.uploadHtmlFile(uploadUrl, file)
}

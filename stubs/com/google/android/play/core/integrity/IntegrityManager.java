// Stand-in for Play Integrity's manager: it attests nothing. Its token carries the request's nonce
// and the app's package, base64url-encoded and unsigned; an empty nonce fails as Play's would.
package com.google.android.play.core.integrity;

import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.charset.StandardCharsets;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegrityManager {
    private final String packageName;

    IntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    public Task<IntegrityTokenResponse> requestIntegrityToken(IntegrityTokenRequest request) {
        String nonce = request.nonce();
        if (nonce == null || nonce.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("Nonce is empty"));
        }
        try {
            String payload = new JSONObject().put("nonce", nonce).put("packageName", packageName).toString();
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            return Tasks.forResult(new IntegrityTokenResponse(Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), flags)));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }
}

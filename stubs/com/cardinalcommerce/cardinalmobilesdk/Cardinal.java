// Stand-in for the Cardinal Mobile SDK (3-D Secure), which no registry serves: see the README.
// It runs no authentication: init accepts any well-formed JWT, and cca_continue reads the action
// code ("actionCode", with "errorNumber" and "errorDescription") from the JSON payload, plain or
// Base64, so that each branch of a caller can be reached.
package com.cardinalcommerce.cardinalmobilesdk;

import android.app.Activity;
import android.content.Context;
import com.cardinalcommerce.cardinalmobilesdk.models.CardinalActionCode;
import com.cardinalcommerce.cardinalmobilesdk.models.CardinalConfigurationParameters;
import com.cardinalcommerce.cardinalmobilesdk.models.ValidateResponse;
import com.cardinalcommerce.cardinalmobilesdk.services.CardinalInitService;
import com.cardinalcommerce.cardinalmobilesdk.services.CardinalValidateReceiver;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class Cardinal {
  private Context context;
  private CardinalConfigurationParameters parameters;
  private String consumerSessionId;

  /** Each call gives a new instance, so that each of the caller's sessions keeps its own state. */
  public static Cardinal getInstance() {
    return new Cardinal();
  }

  public void configure(Context context, CardinalConfigurationParameters parameters) {
    this.context = context;
    this.parameters = parameters;
  }

  public void init(String jwt, CardinalInitService service) {
    if (parameters == null) {
      service.onValidated(new ValidateResponse(CardinalActionCode.ERROR, 10001, "Cardinal is not configured"), "");
      return;
    }
    String[] parts = jwt.split("\\.");
    try {
      if (parts.length < 2) throw new JSONException("not a JWT");
      new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
    } catch (JSONException | IllegalArgumentException e) {
      service.onValidated(new ValidateResponse(CardinalActionCode.ERROR, 10002, "Invalid JWT: " + e.getMessage()), "");
      return;
    }
    // The session id is a name-based UUID of the JWT's bytes, so the same JWT always gives the
    // same id. The real SDK gets its session id from Cardinal's servers during init.
    consumerSessionId = UUID.nameUUIDFromBytes(jwt.getBytes(StandardCharsets.UTF_8)).toString();
    service.onSetupCompleted(consumerSessionId);
  }

  public void cca_continue(String transactionId, String payload, Activity activity, CardinalValidateReceiver receiver) {
    if (consumerSessionId == null) {
      receiver.onValidated(context, new ValidateResponse(CardinalActionCode.ERROR, 10003, "Cardinal is not initialized"), "");
      return;
    }
    JSONObject body;
    CardinalActionCode code;
    try {
      body = new JSONObject(decode(payload));
      code = CardinalActionCode.valueOf(body.getString("actionCode"));
    } catch (JSONException | IllegalArgumentException e) {
      receiver.onValidated(context, new ValidateResponse(CardinalActionCode.ERROR, 10004, "Invalid payload: " + e.getMessage()), "");
      return;
    }
    ValidateResponse response = new ValidateResponse(code, body.optInt("errorNumber"), body.optString("errorDescription"));
    String jwt = "";
    if (code == CardinalActionCode.SUCCESS) {
      String claims = "{\"jti\":" + JSONObject.quote(transactionId) + ",\"ConsumerSessionId\":"
          + JSONObject.quote(consumerSessionId) + ",\"ActionCode\":\"SUCCESS\"}";
      Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
      // The SUCCESS JWT has alg none and an empty signature, whereas the real SDK hands back a JWT
      // signed by Cardinal's servers.
      jwt = encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
          + encoder.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }
    receiver.onValidated(activity != null ? activity : context, response, jwt);
  }

  private static String decode(String payload) {
    if (payload.trim().startsWith("{")) return payload;
    return new String(Base64.getDecoder().decode(payload.trim()), StandardCharsets.UTF_8);
  }
}

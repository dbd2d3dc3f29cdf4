// Stand-in for the Cardinal Mobile SDK (3-D Secure), which no registry serves: see the README.
package com.cardinalcommerce.cardinalmobilesdk.services;

import com.cardinalcommerce.cardinalmobilesdk.models.ValidateResponse;

public interface CardinalInitService {
  void onSetupCompleted(String consumerSessionId);

  void onValidated(ValidateResponse response, String jwt);
}

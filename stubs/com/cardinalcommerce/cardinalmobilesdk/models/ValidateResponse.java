// Stand-in for the Cardinal Mobile SDK (3-D Secure), which no registry serves: see the README.
package com.cardinalcommerce.cardinalmobilesdk.models;

public class ValidateResponse {
  private final CardinalActionCode actionCode;
  private final int errorNumber;
  private final String errorDescription;

  public ValidateResponse(CardinalActionCode actionCode, int errorNumber, String errorDescription) {
    this.actionCode = actionCode;
    this.errorNumber = errorNumber;
    this.errorDescription = errorDescription;
  }

  public CardinalActionCode getActionCode() { return actionCode; }

  public int getErrorNumber() { return errorNumber; }

  public String getErrorDescription() { return errorDescription; }
}

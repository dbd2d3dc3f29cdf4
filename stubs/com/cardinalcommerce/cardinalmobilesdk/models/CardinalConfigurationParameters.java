// Stand-in for the Cardinal Mobile SDK (3-D Secure), which no registry serves: see the README.
package com.cardinalcommerce.cardinalmobilesdk.models;

import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalEnvironment;

public class CardinalConfigurationParameters {
  /**
   * The Cardinal stub ignores these settings; in the real SDK, the environment picks staging or
   * production servers.
   */
  private CardinalEnvironment environment = CardinalEnvironment.STAGING;
  private boolean enableLogging;
  private boolean enableDFSync;

  public CardinalEnvironment getEnvironment() { return environment; }

  public void setEnvironment(CardinalEnvironment environment) { this.environment = environment; }

  public boolean getEnableLogging() { return enableLogging; }

  public void setEnableLogging(boolean enableLogging) { this.enableLogging = enableLogging; }

  public boolean getEnableDFSync() { return enableDFSync; }

  public void setEnableDFSync(boolean enableDFSync) { this.enableDFSync = enableDFSync; }
}

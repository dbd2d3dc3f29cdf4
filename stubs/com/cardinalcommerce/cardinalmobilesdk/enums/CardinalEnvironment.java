// Stand-in for the Cardinal Mobile SDK (3-D Secure), which no registry serves: see the README.
package com.cardinalcommerce.cardinalmobilesdk.enums;

public enum CardinalEnvironment {
  STAGING,
  PRODUCTION
}

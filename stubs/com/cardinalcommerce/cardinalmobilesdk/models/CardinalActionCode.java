// Stand-in for the Cardinal Mobile SDK (3-D Secure), which no registry serves: see the README.
package com.cardinalcommerce.cardinalmobilesdk.models;

public enum CardinalActionCode {
  SUCCESS,
  NOACTION,
  FAILURE,
  ERROR,
  CANCEL,
  TIMEOUT
}

// Stand-in for Firebase Performance Monitoring's OkHttp wrapper, which no registry serves here:
// it executes the call it is given and measures nothing. See the README.
package com.google.firebase.perf.network;

import java.io.IOException;
import okhttp3.Call;
import okhttp3.Response;

public final class FirebasePerfOkHttpClient {
  private FirebasePerfOkHttpClient() {}

  public static Response execute(Call call) throws IOException {
    return call.execute();
  }
}

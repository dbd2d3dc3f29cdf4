// Stand-in for React Native's native bridge arrays (the host's part): WritableNativeArray keeps its
// values in C++ through fbjni, whose Android library cannot load on this JVM. These Robolectric
// shadows keep the values in Java. They are listed in src/test/resources/robolectric.properties.
package reactnative;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public final class ReactNativeShadows {
  private ReactNativeShadows() {}

  @Implements(HybridData.class)
  public static class ShadowHybridData {
    @Implementation
    protected static void __staticInitializer__() {}
  }

  @Implements(className = "com.facebook.jni.HybridData$Destructor")
  public static class ShadowHybridDataDestructor {
    @Implementation
    protected static void deleteNative(long pointer) {}
  }

  @Implements(NativeArray.class)
  public static class ShadowNativeArray {
    @Implementation
    protected static void __staticInitializer__() {}
  }

  @Implements(ReadableNativeArray.class)
  public static class ShadowReadableNativeArray extends ShadowNativeArray {
    final List<Object> values = new ArrayList<>();

    @Implementation
    protected Object[] importArray() {
      return values.toArray();
    }

    /**
     * Types come from each value's Java class, and anything else, a map included, is reported as
     * Array, where React Native reports a nested map as Map.
     */
    @Implementation
    protected Object[] importTypeArray() {
      List<ReadableType> types = new ArrayList<>();
      for (Object value : values) {
        if (value == null) types.add(ReadableType.Null);
        else if (value instanceof Boolean) types.add(ReadableType.Boolean);
        else if (value instanceof Number) types.add(ReadableType.Number);
        else if (value instanceof String) types.add(ReadableType.String);
        else types.add(ReadableType.Array);
      }
      return types.toArray();
    }
  }

  @Implements(WritableNativeArray.class)
  public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
    /**
     * Unlike React Native, no native peer is created here, so pushed values live only in the Java
     * list above.
     */
    @Implementation
    protected void initHybrid() {}

    @Implementation
    protected void pushString(String value) {
      values.add(value);
    }
  }
}

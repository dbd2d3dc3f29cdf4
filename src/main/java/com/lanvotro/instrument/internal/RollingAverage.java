package com.lanvotro.instrument.internal;

import androidx.annotation.NonNull;

import java.util.LinkedList;

/**
 * Keeps a running average of recent values using a fixed-size sliding window. When the window
 * is full, the oldest value is discarded to make room for new ones.
 */
public final class RollingAverage {

  /**
   * Window size: adding a 21st sample drops the oldest one.
   */
  private final int capacity = 20;
  private final LinkedList<Integer> samples = new LinkedList<>();

  /**
   * Calculates the average of all values currently in the window.
   */
  public final int average() {
    float sum = 0;
    for (int sample : samples) {
      sum += sample;
    }
    // Rounds half up, so samples 1 and 2 give 2. An empty window divides to NaN, which Math.round
    // turns into 0.
    return Math.round(sum / samples.size());
  }

  /**
   * Adds a new value to the window. If the window is full before adding,
   * the oldest value is removed first to keep the size at {@link #capacity}.
   */
  public final void add(int sample) {
    if (samples.size() == capacity) {
      samples.poll();
    }
    samples.offer(sample);
  }

  /**
   * Removes all values and resets the window to empty.
   */
  public final void clear() {
    samples.clear();
  }

  @NonNull
  @Override
  public final String toString() {
    return samples.toString();
  }
}

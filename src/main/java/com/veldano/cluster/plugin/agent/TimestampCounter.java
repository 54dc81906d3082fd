/*
 * Mutable pair of a timestamp and a count, set at construction and changed through setters, with
 * no synchronization of its own.
 */
package com.veldano.cluster.plugin.agent;

/**
 * Holds a timestamp and count
 */
final class TimestampCounter {
   private long timestamp;
   private int count;

   TimestampCounter(long timestamp, int count) {
      this.timestamp = timestamp;
      this.count = count;
   }

   public long getTimestamp() {
     return timestamp;
   }

   public void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   public int getCount() {
      return count;
   }

   public void setCount(int count) {
      this.count = count;
   }
}

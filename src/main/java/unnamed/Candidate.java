/*
 * Holds a candidate's name, count and lowest cost; bestCost starts at Integer.MAX_VALUE so any
 * real cost is lower.
 */
package unnamed;

public final class Candidate {
   public String name;
   public int count;
   public int bestCost;
   public static int defaultSize;

   static {
      if (PlatformCheck.isSupported()) {
         defaultSize = 65536;
      } else {
         defaultSize = 65536;
      }
   }

   public Candidate() {
      this.bestCost = Integer.MAX_VALUE;
   }
}

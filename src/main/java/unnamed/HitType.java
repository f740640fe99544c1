/*
 * Five hit kinds; allValues builds a new array of them in declaration order on each call.
 */
package unnamed;

public enum HitType {
   HEADSHOT,
   KILL,
   KNOCKDOWN,
   DOGFACE,
   NONE;

   public static HitType[] allValues() {
      return new HitType[]{HEADSHOT, KILL, KNOCKDOWN, DOGFACE, NONE};
   }
}

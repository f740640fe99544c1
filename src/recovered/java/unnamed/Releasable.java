/*
 * Abstract flag holder whose create() returns a ReleasableImpl that keeps the flag in a volatile
 * field. setReleased writes the flag, and release returns at once while it is false and calls
 * r72.a otherwise.
 */
package unnamed;

public abstract class Releasable {
   public Releasable() {
      super();
   }

   public static Releasable create() {
      return new Releasable.ReleasableImpl();
   }

   public abstract void setReleased(boolean value);

   public abstract void release();

   public static class ReleasableImpl extends Releasable {
      /**
       * volatile so a value set on one thread is seen by release on another.
       */
      public volatile boolean released;

      public ReleasableImpl() {
         super();
      }

      @Override
      public void setReleased(boolean value) {
         this.released = value;
      }

      @Override
      public void release() {
         if (!this.released) {
            return;
         }
         r72.a("Already released");
      }
   }
}

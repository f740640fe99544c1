package unnamed;

// Iterator whose elements come from zza(); removal is not supported.
public abstract class UnmodifiableIterator implements hi5 {

   @Override
   public final Object next() {
      return this.zza();
   }

   @Override
   public final void remove() {
      throw new UnsupportedOperationException();
   }
}

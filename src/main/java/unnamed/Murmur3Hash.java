package unnamed;

public abstract class Murmur3Hash
{
   // MurmurHash3 mixing step for a single 32-bit block.
   public static int mixK1(int k1)
   {
      // Compound assignment narrows the long product back to int, keeping 32-bit wraparound.
      k1 *= 0xcc9e2d51L;
      k1 = Integer.rotateLeft(k1, 15);
      k1 *= 0x1b873593L;
      return k1;
   }
}

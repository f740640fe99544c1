/*
 * Turns the record held by a writer into bytes, after pushing a policy built from the current
 * config into the writer. The output is either UTF-8 text or the result of a registry-built
 * encoder. a rebuilds and pushes the policy on every call; b swaps the config and d forwards a
 * limit to the writer, and both return this for chaining. c reads a string from the policy of the
 * writer's record.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class LogRecordFormatter implements ae6 {
   public final o66 writer;
   public oc6 config;
   public final int level;

   public static ae6 of(o66 writer) {
      return new LogRecordFormatter(writer, 0);
   }

   public static ae6 ofWithLevel(o66 writer, int level) {
      return new LogRecordFormatter(writer, 1);
   }

   public LogRecordFormatter(o66 writer, int level) {
      super();
      this.config = new oc6();
      this.writer = writer;
      df6.a();
      this.level = level;
   }

   @Override
   public final byte[] a(int i, boolean showDepth) {
      // (i ^ 1) == 1 holds only for i = 0, so the flag is true exactly when the text branch below
      // runs. For example, i = 1 gives 0 and i = 2 gives 3, so both set it to false.
      this.config.f((i ^ 1) == 1);
      this.config.e(Boolean.FALSE);
      sc6 policy = this.config.m();
      this.writer.i(policy);

      try {
         df6.a();
         if (i == 0) {
            q66 record = this.writer.j();
            // Only this branch encodes text, so only it can throw UnsupportedEncodingException,
            // and UTF-8 is a charset every JVM must support.
            return new vt0().g(i36.a).h(true).f().a(record).getBytes("utf-8");
         } else {
            q66 record = this.writer.j();
            c45 registryBuilder = new c45();
            i36.a.a(registryBuilder);
            return registryBuilder.b().a(record);
         }
      } catch (UnsupportedEncodingException e) {
         throw new UnsupportedOperationException("Failed to covert logging to UTF-8 byte array", e);
      }
   }

   @Override
   public final int zza() {
      return this.level;
   }

   @Override
   public final ae6 b(oc6 config) {
      this.config = config;
      return this;
   }

   @Override
   public final String c() {
      q66 record = this.writer.j();
      sc6 policy = record.f();
      // Returns "" when the record has no policy or when rg6.b is true for its k value; otherwise
      // it returns the result of cq1.h cast to String.
      return policy != null && !rg6.b(policy.k()) ? (String)cq1.h(policy.k()) : "";
   }

   @Override
   public final ae6 d(n66 limit) {
      this.writer.f(limit);
      return this;
   }
}

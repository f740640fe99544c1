/*
 * Handles java.sql.Timestamp values by reusing the adapter obtained for Date. FACTORY returns an
 * adapter only when the requested type is exactly Timestamp, and it looks up the Date adapter when
 * it creates one. b reads a Date and rebuilds a Timestamp from its milliseconds, while d writes
 * the Timestamp straight through the Date adapter.
 */
package unnamed;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

public class TimestampAdapter extends ds2 {
   public static final es2 FACTORY = new es2() {
      @Override
      public ds2 c(jl0 gson, ks2 type) {
         // The class is compared exactly, so a subclass of Timestamp gets null here.
         if (type.c() == Timestamp.class) {
            ds2 dateTypeAdapter = gson.p(Date.class);
            return new TimestampAdapter(dateTypeAdapter);
         } else {
            return null;
         }
      }
   };
   public final ds2 dateAdapter;

   @Override
   public void d(ku0 out, Object value) throws IOException {
      this.writeTimestamp(out, (Timestamp) value);
   }

   public TimestampAdapter(ds2 dateAdapter) {
      super();
      this.dateAdapter = dateAdapter;
   }

   @Override
   public Timestamp b(du0 in) throws IOException {
      Date date = (Date)this.dateAdapter.b(in);
      // Rebuilding from getTime keeps only millisecond precision, and a null read maps to null.
      return date != null ? new Timestamp(date.getTime()) : null;
   }

   public void writeTimestamp(ku0 out, Timestamp value) throws IOException {
      // Timestamp extends Date, so the Date adapter can take the value directly.
      this.dateAdapter.d(out, value);
   }
}

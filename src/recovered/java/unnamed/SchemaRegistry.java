/*
 * Caches one schema per message class in a process-wide singleton, creating each schema through
 * schemaFactory the first time it is requested.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class SchemaRegistry {

   public static final SchemaRegistry INSTANCE = new SchemaRegistry();
   // One schema per message class, created on first request.
   public final ConcurrentMap schemaCache = new ConcurrentHashMap<>();
   public final ei4 schemaFactory = new kh4();

   public static SchemaRegistry getInstance() {
      return INSTANCE;
   }

   public final di4 schemaFor(Class messageType) {
      rg4.c(messageType, "messageType");
      di4 schema = (di4)this.schemaCache.get(messageType);
      if (schema == null) {
         schema = schemaFactory.a(messageType);

         rg4.c(messageType, "messageType");
         // When threads race, putIfAbsent keeps the first schema stored and drops any later one,
         // so every caller gets the same instance for a class.
         di4 previous = (di4)this.schemaCache.putIfAbsent(messageType, schema);
         schema = previous != null ? previous : schema;
      }

      return schema;
   }
}

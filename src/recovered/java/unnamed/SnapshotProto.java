/*
 * Defines a lite protocol-buffer message with a map field, three strings, three list fields, a
 * one-of payload and a nested header, registering its default instance at class load. The p method
 * answers the runtime's numbered requests: 1 yields the byte 1, 2 yields null, 3 the message
 * schema, 4 a new instance, 5 a new builder, 6 the default instance, and any other number null.
 */
package unnamed;

public final class SnapshotProto extends GeneratedMessageLite implements MessageLiteOrBuilder {
   private int bitField0;
   private int payloadCase = 0;
   private Object payload;
   private MapFieldLite attributes = MapFieldLite.emptyMapField();
   private String id = "";
   private String name = "";
   private String label = "";
   private ProtoList2 entries = GeneratedMessageLite.D();
   private ProtoList2 bag = GeneratedMessageLite.D();
   private ProtoList2 extras = GeneratedMessageLite.D();
   private SnapshotHeader header;
   private static final SnapshotProto DEFAULT_INSTANCE = new SnapshotProto();

   public static SnapshotProto getDefaultInstance() {
      return DEFAULT_INSTANCE;
   }

   static {
      GeneratedMessageLite.registerDefaultInstance(SnapshotProto.class, DEFAULT_INSTANCE);
   }

   @Override
   public final Object p(int method, Object input, Object extra) {
      // Shifting by one makes request number 1 land on case 0.
      switch (method - 1) {
         case 0:
            return (byte) 1;
         case 1:
            return null;
         case 2:
            // Besides the default instance, the schema arguments name the nested message classes
            // and the enum verifier the fields use.
            return GeneratedMessageLite.newMessageInfo(
               DEFAULT_INSTANCE,
               "",
               new Object[]{
                  "",
                  "",
                  "",
                  "",
                  "",
                  "",
                  SnapshotEntry.class,
                  "",
                  SnapshotItem.class,
                  SnapshotRecord.class,
                  "",
                  SnapshotEnumVerifier.INSTANCE,
                  "",
                  ReferencedMessage.class,
                  "",
                  ""
               }
            );
         case 3:
            return new SnapshotProto();
         case 4:
            return new SnapshotProtoBuilder(null);
         case 5:
            return DEFAULT_INSTANCE;
         default:
            return null;
      }
   }
}

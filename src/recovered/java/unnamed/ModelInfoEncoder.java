/*
 * A single shared instance implements encode, treating the second argument as a bd1 context. At
 * class load the static block builds three field descriptors through sa0, named modelType,
 * isDownloaded and modelName and tagged 1, 2 and 3 with Annotation2.
 */
package unnamed;

public final class ModelInfoEncoder implements BirthEventListener {

    public static final ModelInfoEncoder INSTANCE = new ModelInfoEncoder();

    @Override
    public final void encode(Object obj, Object obj2) {
        Preconditions2.checkNotNull(obj);
        bd1 objectEncoderContext = (bd1) obj2;
        throw null;
    }

    static {
        sa0.b fieldDescriptorBuilderA = sa0.a("modelType");
        Annotation2 tag = new Annotation2();
        tag.setTag(1);
        fieldDescriptorBuilderA.b(tag.build()).a();
        sa0.b fieldDescriptorBuilderA2 = sa0.a("isDownloaded");
        Annotation2 annotation2Builder2 = new Annotation2();
        annotation2Builder2.setTag(2);
        fieldDescriptorBuilderA2.b(annotation2Builder2.build()).a();
        sa0.b fieldDescriptorBuilderA3 = sa0.a("modelName");
        Annotation2 annotation2Builder3 = new Annotation2();
        annotation2Builder3.setTag(3);
        fieldDescriptorBuilderA3.b(annotation2Builder3.build()).a();
    }
}

/*
 * Holds one shared encoder that writes three fields of a ScopeList through a bd1 context. The
 * descriptors for languageOption, isUsingLegacyApi and sdkVersion are built once in the static
 * block.
 */
package unnamed;

import java.io.IOException;

public final class SdkInfoEncoder implements ad1 {
    public static final SdkInfoEncoder INSTANCE = new SdkInfoEncoder();
    public static final sa0 languageOptionDescriptor;
    public static final sa0 isUsingLegacyApiDescriptor;
    public static final sa0 sdkVersionDescriptor;

    static {
        sa0.b builder = sa0.a("languageOption");
        // The tags here are 3, 4 and 5, not 1 to 3.
        IntAnnotationBuilder tagBuilder = new IntAnnotationBuilder();
        tagBuilder.tag(3);
        languageOptionDescriptor = builder.b(tagBuilder.build()).a();

        sa0.b builder2 = sa0.a("isUsingLegacyApi");
        IntAnnotationBuilder tagBuilder2 = new IntAnnotationBuilder();
        tagBuilder2.tag(4);
        isUsingLegacyApiDescriptor = builder2.b(tagBuilder2.build()).a();

        sa0.b builder3 = sa0.a("sdkVersion");
        IntAnnotationBuilder tagBuilder3 = new IntAnnotationBuilder();
        tagBuilder3.tag(5);
        sdkVersionDescriptor = builder3.b(tagBuilder3.build()).a();
    }

    @Override
    public final void a(Object obj, Object objectEncoderContext) throws IOException {
        // Both casts fail with ClassCastException for other types.
        ScopeList scopeList = (ScopeList) obj;
        bd1 objectEncoderContext2 = (bd1) objectEncoderContext;
        // Fields are written in tag order. Only languageOption carries data, from scopeList.get();
        // the other two are always written as null.
        objectEncoderContext2.a(languageOptionDescriptor, scopeList.get());
        objectEncoderContext2.a(isUsingLegacyApiDescriptor, null);
        objectEncoderContext2.a(sdkVersionDescriptor, null);
    }
}

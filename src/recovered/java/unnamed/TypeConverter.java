/*
 * A converter contract that turns a ConversionRequest into a ConvertedValue.
 */
package unnamed;

public interface TypeConverter extends ConverterBase {

    ConvertedValue convert(ConversionRequest request);

}

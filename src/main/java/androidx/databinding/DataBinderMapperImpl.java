package androidx.databinding;

/**
 * DataBindingUtil loads this class by name; the data-binding compiler would generate it.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.lorvenor.fxalerts.DataBinderMapperImpl());
    }
}

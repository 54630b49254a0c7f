/* Stand-in for the host platform (kd.bos): a multi-language text field; its value is an OrmLocaleValue. */
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp(String name) {
        super(name);
        setDefaultValue(null);
    }
}

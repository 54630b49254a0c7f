/* Stand-in for the host platform (kd.bos): design metadata, read from the form files under src/main/resources/forms. */
package kd.bos.metadata.dao;

import kd.bos.host.FormMeta;
import kd.bos.metadata.form.FormMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    /** The metadata id of a form (here its number), or null when there is no such form. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return FormMeta.exists(number) ? number : null;
    }

    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        return new FormMetadata(FormMeta.of(id));
    }
}

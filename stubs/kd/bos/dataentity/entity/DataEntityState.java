/* Stand-in for the host platform (kd.bos): the state flags of a data object. */
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;
    private int entryStartRowIndex;
    private int entryRowCount;
    private int entryPageSize;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /**
     * Ignores entryKey, so all entries share these values; the platform keeps them per entry.
     */
    public void setEntryStartRowIndex(String entryKey, int index) {
        this.entryStartRowIndex = index;
    }

    public int getEntryStartRowIndex() {
        return entryStartRowIndex;
    }

    /** The total rows of a paged entry (the pager's count). */
    public void setEntryRowCount(String entryKey, int count) {
        this.entryRowCount = count;
    }

    public int getEntryRowCount() {
        return entryRowCount;
    }

    public void setEntryPageSize(String entryKey, int size) {
        this.entryPageSize = size;
    }

    public int getEntryPageSize() {
        return entryPageSize;
    }
}

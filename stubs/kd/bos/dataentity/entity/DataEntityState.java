/* Stand-in for the host platform (kd.bos): the state flags of a data object. */
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;
    private int entryStartRowIndex;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setEntryStartRowIndex(String entryKey, int index) {
        this.entryStartRowIndex = index;
    }

    public int getEntryStartRowIndex() {
        return entryStartRowIndex;
    }
}

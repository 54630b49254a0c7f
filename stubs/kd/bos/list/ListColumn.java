/* Stand-in for the host platform (kd.bos): a list column from the form metadata ("columns": [field key, ...]). */
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private boolean hyperlink;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    @Override
    public boolean isHyperlink() {
        return hyperlink;
    }
}

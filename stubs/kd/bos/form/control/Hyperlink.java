/* Stand-in for the host platform (kd.bos): a hyperlink holding its text and address. */
package kd.bos.form.control;

public class Hyperlink extends Control {
    private String text;
    private String url;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

/* Stand-in for the host platform (kd.bos): a toolbar; its items are clicked by key. */
package kd.bos.form.control;

public class Toolbar extends Control {
}

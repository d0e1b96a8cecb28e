/*
 * Stand-in for the host platform: where a form opens (a modal dialog or a new main tab).
 */
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage
}

/*
 * Stand-in for the host platform: a plug-in of a form, known by its name (its class name).
 */
package kd.bos.form.plugin;

public interface IFormPlugin {

    String getPluginName();
}

/*
 * Stand-in for the host platform: the plug-in and callback id a confirmation's answer goes back to;
 * the stand-in's view records only the question, as no answer comes.
 */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
    }
}

package com.prirarix.whistle.module.browser.sdk;

import com.prirarix.whistle.common.app.WhistleApplication;

import org.json.JSONObject;

/**
 * Base of the JS bridge commands. BrowserProxy builds one per call, by the command's name, and
 * calls execute; the send methods answer the page for this call.
 */
public abstract class BrowserCommand {
    protected BrowserProxy proxy;
    protected WhistleApplication application;
    protected String cmdId;
    protected String cmdName;

    /**
     * Each call gets its own instance, and cmdId ties every result back to the page's call.
     */
    public BrowserCommand(BrowserProxy proxy, String cmdId, String cmdName) {
        this.proxy = proxy;
        this.cmdId = cmdId;
        this.cmdName = cmdName;
        this.application = WhistleApplication.getInstance2();
    }

    public abstract void execute(JSONObject params);

    public void sendSucceedResult(JSONObject result) {
        // Success and progress send the command name with ":ok" or ":progress" added. Failure and
        // cancel send the bare name.
        proxy.sendSucceedResult(cmdId, cmdName + ":ok", result);
    }

    public void sendProgressResult(JSONObject result) {
        proxy.sendProgressResult(cmdId, cmdName + ":progress", result);
    }

    public void sendFailedResult(String error) {
        proxy.sendFailedResult(cmdId, cmdName, error);
    }

    public void sendCancelResult() {
        proxy.sendCancelResult(cmdId, cmdName);
    }

    public void sendCancelResult(JSONObject result) {
        proxy.sendCancelResult(cmdId, cmdName, result);
    }
}

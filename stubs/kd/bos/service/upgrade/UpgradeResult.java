// Stand-in for the host platform (kd.bos): the result of an upgrade step.
package kd.bos.service.upgrade;

public class UpgradeResult {
    private String el;
    private String log;
    private String errorInfo;
    private boolean success = true;

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}

package com.dordadex.rsap;

/**
 * State of the RIL helper socket for the install panel; fires "Llog" on each change.
 */
public class InstallerStatus extends ObservableModel {
    /** 0 starting, 1 helper running, -1 failed. */
    private int state;
    private String message = "";

    public void setSocketState(int state) {
        int oldValue = this.state;
        this.state = state;
        // Both setters fire "Llog", so listeners get state ints and message strings under one
        // name. PropertyChangeSupport fires nothing when old and new values are equal.
        changeSupport.firePropertyChange("Llog", oldValue, state);
    }

    public int getState() {
        return state;
    }

    public void reportError(String message) {
        String oldValue = this.message;
        this.message = message;
        changeSupport.firePropertyChange("Llog", oldValue, message);
    }

    public String getMessage() {
        return message;
    }

    /**
     * 2 when rsaputil is absent, 1 when its version can't be read, else 0.
     */
    public int getInstallStatus() {
        if (!RootShell.hasRsaputil())
            return 2;
        return RootShell.getUtilVersion() == 0 ? 1 : 0;
    }

    /**
     * Non-null when that package is installed with a launcher activity.
     */
    public boolean isInstallerRunning() {
        return RsapApplication.getAppContext().getPackageManager()
                .getLaunchIntentForPackage("com.dordadex.rsapinstall") != null;
    }
}

/*
 * A process-wide holder that the SDK's classes read and write through getInstance(). Only the
 * creation of the instance is synchronized; the fields are read and written without locking.
 */
package com.garlator.dyrz.model;

import com.garlator.dyrz.DYRZResult;

/**
 * The SDK's shared state: build mode, the caller's callback, the transaction and what init learnt
 * about the app.
 */
public class DYRZManager {
    /**
     * volatile lets the double-checked locking in getInstance hand a fully built instance to other
     * threads.
     */
    private static volatile DYRZManager instance;

    /**
     * Compared with DYRZSDK.BUILD_DEBUG to choose the debug server and certificate; it is null
     * until set.
     */
    private Integer build;
    /**
     * ResultCallBack reads this; while it is null, results are dropped.
     */
    private DYRZResult dyrzResult;
    private String transactionId;
    private String appName;
    private String appLogo;
    private boolean appTrust;

    private DYRZManager() {
    }

    public static DYRZManager getInstance() {
        // The outer check skips the lock once the instance exists; the inner one, under the lock,
        // stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (DYRZManager.class) {
                if (instance == null) {
                    instance = new DYRZManager();
                }
            }
        }
        return instance;
    }

    public Integer getBuild() {
        return build;
    }

    public void setBuild(Integer build) {
        this.build = build;
    }

    public DYRZResult getDyrzResult() {
        return dyrzResult;
    }

    public void setDyrzResult(DYRZResult dyrzResult) {
        this.dyrzResult = dyrzResult;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppLogo() {
        return appLogo;
    }

    public void setAppLogo(String appLogo) {
        this.appLogo = appLogo;
    }

    public boolean getAppTrust() {
        return appTrust;
    }

    public void setAppTrust(boolean appTrust) {
        this.appTrust = appTrust;
    }
}

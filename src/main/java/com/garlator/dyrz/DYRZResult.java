package com.garlator.dyrz;

/**
 * The caller's callback: every auth call ends in one result.
 */
public interface DYRZResult {
    void dyrzResultCallBack(DYRZResultBean dyrzResultBean);
}

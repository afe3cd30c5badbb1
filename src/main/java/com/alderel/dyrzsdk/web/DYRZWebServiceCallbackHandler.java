/*
 * Receives an asynchronous action result; DYRZWebAction forwards it to the page.
 */
package com.alderel.dyrzsdk.web;

import java.util.Map;

interface DYRZWebServiceCallbackHandler {
    void run(Map<String, Object> result);
}

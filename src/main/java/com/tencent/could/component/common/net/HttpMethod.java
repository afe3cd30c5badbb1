/*
 * Request methods for sendRequest; only POST carries a body.
 */
package com.tencent.could.component.common.net;

public enum HttpMethod {
    GET,
    POST
}

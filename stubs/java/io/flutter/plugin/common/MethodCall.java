/*
 * Stand-in for Flutter's MethodCall (Flutter is not served): a method name and its arguments as
 * the standard codec decodes them (lists as ArrayList, maps as HashMap).
 */
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}

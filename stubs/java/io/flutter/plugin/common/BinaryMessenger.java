/*
 * Stand-in for Flutter's BinaryMessenger (Flutter is not served): the link between the platform's
 * channels and the Dart side. Messages are method calls handed over as objects, not bytes.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers (or with null removes) the handler of the named channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}

/*
 * Stand-in for Flutter's DartExecutor (Flutter is not served). It is the BinaryMessenger of the
 * engine, and it plays the Dart side: invokeMethod sends a method call with its arguments on a
 * named channel, as the standard codec would deliver it, and returns the Reply that the platform
 * side answers with success, error or notImplemented. A channel without a handler answers
 * notImplemented, as Flutter's missing plugin does.
 */
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The Dart side: calls method on channel; call it on the main thread, as Flutter delivers there. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, decoded(arguments)), reply);
        }
        return reply;
    }

    /** Lists and maps arrive as ArrayList and HashMap, as the standard codec decodes them. */
    private static Object decoded(Object value) {
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(decoded(item));
            }
            return list;
        }
        if (value instanceof Map) {
            HashMap<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(decoded(e.getKey()), decoded(e.getValue()));
            }
            return map;
        }
        return value;
    }

    /** What the Dart side gets back: one of success, error or notImplemented, once. */
    public static final class Reply implements MethodChannel.Result {
        public enum Kind { SUCCESS, ERROR, NOT_IMPLEMENTED }

        private final CountDownLatch done = new CountDownLatch(1);
        private volatile Kind kind;
        private volatile Object value;
        private volatile String errorCode;
        private volatile String errorMessage;

        @Override
        public void success(Object result) {
            answer(Kind.SUCCESS, result, null, null);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer(Kind.ERROR, errorDetails, errorCode, errorMessage);
        }

        @Override
        public void notImplemented() {
            answer(Kind.NOT_IMPLEMENTED, null, null, null);
        }

        private synchronized void answer(Kind kind, Object value, String code, String message) {
            if (this.kind != null) {
                throw new IllegalStateException("Reply already submitted");
            }
            this.value = value;
            this.errorCode = code;
            this.errorMessage = message;
            this.kind = kind;
            done.countDown();
        }

        public boolean isDone() {
            return kind != null;
        }

        /** Waits up to timeoutMs for the answer; null while none came. */
        public Kind await(long timeoutMs) throws InterruptedException {
            done.await(timeoutMs, TimeUnit.MILLISECONDS);
            return kind;
        }

        public Kind getKind() {
            return kind;
        }

        /** The success value, or the error details. */
        public Object getValue() {
            return value;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}

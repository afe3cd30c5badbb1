/*
 * An immutable pair of a success flag and data, built only through the two factories.
 */
package com.alderel.dyrzsdk_esliving;

/**
 * Outcome of a liveness SDK call: whether it succeeded and its data.
 */
public class DYRZLivingDetectionResult<T> {
    private final boolean success;
    private final T data;

    private DYRZLivingDetectionResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public static <T> DYRZLivingDetectionResult<T> success(T data) {
        return new DYRZLivingDetectionResult<>(true, data);
    }

    /**
     * Failure always carries null data, so getData() is null whenever isSuccess() is false.
     */
    public static <T> DYRZLivingDetectionResult<T> failure() {
        return new DYRZLivingDetectionResult<>(false, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}

/*
 * Mutable holder of two values with public, unchecked fields.
 */
package com.tencent.could.component.common.utils;

public class Pair<T, V> {
    public T first;
    public V second;

    public Pair(T first, V second) {
        this.first = first;
        this.second = second;
    }
}

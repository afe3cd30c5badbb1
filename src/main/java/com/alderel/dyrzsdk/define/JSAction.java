/*
 * Runtime-visible method annotation whose value names a web action; registerService keys it as
 * "service.value".
 */
package com.alderel.dyrzsdk.define;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD}) //注解自定义注解到某种类型上，这里是函数
@Retention(RetentionPolicy.RUNTIME)
public @interface JSAction {
    String value();
}

/*
 * Stand-in for the Weex plug-in loader (not served by any registry): only the members this app calls.
 */
package com.alibaba.weex.plugin.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the module a plug-in class provides; the app registers its modules itself.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface WeexModule {
    String name();
}

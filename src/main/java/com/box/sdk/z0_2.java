/*
 * Declares a generic single-method test that answers true or false for a value of type T.
 */
package com.box.sdk;

interface z0_2<T> {
    boolean a(T t);
}

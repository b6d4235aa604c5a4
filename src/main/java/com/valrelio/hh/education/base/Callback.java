/*
 * A one-method listener that receives a value of type T.
 */
package com.valrelio.hh.education.base;

public interface Callback<T> {

    void accept(T t);

}

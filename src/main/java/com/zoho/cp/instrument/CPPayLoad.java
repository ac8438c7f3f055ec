/*
 * Marks a payload that can report the user id it belongs to.
 */
package com.zoho.cp.instrument;

public interface CPPayLoad {
    public Long getUserId();
}

/*
 * Package-private class with only an empty public constructor, and it holds no state or behaviour.
 */
package com.garvatix.ciapi.core.dto;

class ErrorCode {
    public ErrorCode() {
    }
}

/*
 * Pairs a typed payload with raw content, a success flag and status code.
 */
package com.velnevio.ringmd.datamodel.model;

public class Result<T> {
    public T data;
    public String content;
    public boolean success;
    public int statusCode;
}

/*
 * Makes GET and POST calls whose responses map to a requested class, failing with ApiException.
 */
package com.garvatix.ciapi.jsonclient;

public interface JsonClient {
	public Object makeGetRequest(String url, Class<?> responseType) throws ApiException;
	
	public Object makePostRequest(String url, Object postdata, Class<?> responseType) throws ApiException;

	/**
	 * Returns a String instead of an object of a requested type.
	 */
	String makeDirectPostRequest(String url, Object postdata) throws ApiException;
}

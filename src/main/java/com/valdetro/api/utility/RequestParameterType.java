/*
 * Enumerates four request parameter kinds: query string, request header, placeholder and request
 * body.
 */
package com.valdetro.api.utility;

public enum RequestParameterType {
	QueryString,
	RequestHeader,
	Placeholder,
	RequestBody
}

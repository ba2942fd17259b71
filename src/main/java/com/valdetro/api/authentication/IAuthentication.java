package com.valdetro.api.authentication;

/**
 * handed in by the library's caller; gives the access token that each request carries.
 */
public interface IAuthentication
{
	String Token();
}

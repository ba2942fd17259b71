package com.valdetro.api.restapi;

import com.valdetro.api.utility.RequestParameterType;

/**
 * one parameter of a request; its type says where RestApiClient places it.
 */
public class RequestParameter
{
	public String Name;
	public String Value;
	public RequestParameterType Type;

	public RequestParameter(String name, String value, RequestParameterType type)
	{
		Name = name;
		Value = value;
		Type = type;
	}
}

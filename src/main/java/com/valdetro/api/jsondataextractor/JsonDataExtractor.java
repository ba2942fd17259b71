package com.valdetro.api.jsondataextractor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * reads JSON with JSON paths; each match comes back as its JSON text, so strings keep their quotes
 * and objects or arrays can be read again. A path that matches nothing gives an empty list.
 */
public class JsonDataExtractor
{
	private static final Configuration configuration = Configuration.defaultConfiguration().addOptions(Option.ALWAYS_RETURN_LIST, Option.SUPPRESS_EXCEPTIONS);
	private static final ObjectMapper mapper = new ObjectMapper();

	public static ArrayList<String> GetDataUsingJsonPath(String json, String jsonPath)
	{
		return getParsedData(getDocumentContext(json), jsonPath);
	}

	public static DocumentContext getDocumentContext(String json)
	{
		return JsonPath.using(configuration).parse(json);
	}

	public static ArrayList<String> getParsedData(DocumentContext context, String jsonPath)
	{
		ArrayList<String> data = new ArrayList<String>();
		try
		{
			for(Object match : context.<List<Object>>read(jsonPath))
			{
				data.add(mapper.writeValueAsString(match));
			}
		}
		catch (JsonProcessingException e)
		{
			throw new IllegalStateException(e);
		}
		return data;
	}
}

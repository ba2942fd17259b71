/*
 * Fetches Salesforce REST v42.0 data and turns editable detail-layout items into layout item
 * models, which can then be written out as pretty-printed JSON. getSObjectLayoutItemModels
 * resolves one sObject by name, and getAllSObjectLayoutItemModels walks the global sObject list.
 * Both pass each sObject's summary JSON to getLayoutItemModels, which reads the plural label and
 * the name, then requests that sObject's layouts. Each HTTP request builds a new RestApiClient
 * from the given auth. The class is a singleton reached through Instance(), and its only fields
 * are constant URL formats and JSON paths.
 */
package com.valdetro.api.salesforceobjectdata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.DocumentContext;
import com.valdetro.api.authentication.IAuthentication;
import com.valdetro.api.jsondataextractor.JsonDataExtractor;
import com.valdetro.api.restapi.RestApiClient;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.InputMismatchException;

public class SalesforceSObjectDataExtractor {
	/**
	 * Created eagerly; the private constructor makes Instance() the only way to get an extractor.
	 */
	private static SalesforceSObjectDataExtractor extractor = new SalesforceSObjectDataExtractor();
	/**
	 * The format takes the instance base URL and then the sObject name, so an endpoint and Account
	 * give .../sobjects/Account/describe/layouts.
	 */
	private final String sObjectLayoutUrl = "%s/services/data/v42.0/sobjects/%s/describe/layouts";
	/**
	 * Flattens every layout item in every detail section row of every returned layout into one
	 * list, so a field placed on several layouts appears more than once.
	 */
	private final String layoutItemsPath = "$.layouts[*].detailLayoutSections[*].layoutRows[*].layoutItems[*]";
	
	private final String sObjectDescribeUrl = "%s/services/data/v42.0/sobjects/%s/describe";
	
	private final String sObjectsUrl = "%s/services/data/v42.0/sobjects";
	private final String sObjectsPath = "$.sobjects[*]";
	
	private final String sObjectUrl = "%s/services/data/v42.0/sobjects/%s";
	private final String sObjectPath = "$.objectDescribe";
	
	private SalesforceSObjectDataExtractor()
	{
		
	}
	
	
	public static SalesforceSObjectDataExtractor Instance()
	{
		return extractor;
	}
	
	
	/**
	 * Reads the global sObject list; each match of sObjectsPath is one sObject's summary JSON,
	 * which is later read for its name and labelPlural.
	 */
	private ArrayList<String> getAllSObjects(String endPoint, IAuthentication auth) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		String url = String.format(sObjectsUrl, endPoint);
		
		RestApiClient client = new RestApiClient(auth);
		String jsonData = client.Get(url);	
		return JsonDataExtractor.GetDataUsingJsonPath(jsonData, sObjectsPath);
	}
	
	/**
	 * Returns the objectDescribe block of /sobjects/{name}, or an empty string when the path
	 * yields no match.
	 */
	private String getSObject(String endPoint, IAuthentication auth, String sObject) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		String url = String.format(sObjectUrl, endPoint, sObject);
		
		RestApiClient client = new RestApiClient(auth);
		String jsonData = client.Get(url);	
		ArrayList<String> sObjects = JsonDataExtractor.GetDataUsingJsonPath(jsonData, sObjectPath);
		if(sObjects.size() > 0)
		{
			return sObjects.get(0);
		}
		return "";			
	}
	
	
	private ArrayList<String> getSObjectLayoutItems(String endPoint, IAuthentication auth, String sObject) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		String url = String.format(sObjectLayoutUrl, endPoint, sObject);
		
		RestApiClient client = new RestApiClient(auth);
		String jsonData = client.Get(url);	
		return JsonDataExtractor.GetDataUsingJsonPath(jsonData, layoutItemsPath);
	}
	
	
	/**
	 * Checks the sObject first, so an empty summary fails with InputMismatchException before any
	 * layouts request is made.
	 */
	public ArrayList<SalesforceSObjectLayoutItemModel> getSObjectLayoutItemModels(String endPoint, IAuthentication auth, String sObject) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException

	{
		String sObjectInfoJson = getSObject(endPoint, auth, sObject);
		if(sObjectInfoJson.isEmpty())
		{
			throw new InputMismatchException("No such type of sObject exist");
		}
			
		return getLayoutItemModels(endPoint, auth, sObjectInfoJson);
		
	}
	
	/**
	 * Builds one model for each layout item that is editable on create and has a component name;
	 * the other items are skipped.
	 */
	private ArrayList<SalesforceSObjectLayoutItemModel> getLayoutItemModels (String endPoint, IAuthentication auth, String sObjectInfoJson) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		DocumentContext context =  JsonDataExtractor.getDocumentContext(sObjectInfoJson);
		String tab = "";
		String form = "";
		String s_cObject = "";
		
		// parsed values are JSON strings; the surrounding quotes are stripped
		ArrayList<String> items = JsonDataExtractor.getParsedData(context, "$.labelPlural");
		if(items.size() > 0)
		{
			tab = items.get(0).replaceAll("^\"|\"$", "");
		}
		
		items = JsonDataExtractor.getParsedData(context, "$.name");
		if(items.size() > 0)
		{
			form = items.get(0).replaceAll("^\"|\"$", "");
			// The name also becomes the sObject name used in the layouts URL and in every model's
			// meta properties; if name is missing, it stays empty.
			s_cObject = form;
		}
		
		ArrayList<String> sObjectLayoutItems = getSObjectLayoutItems(endPoint, auth, s_cObject);
		ArrayList<SalesforceSObjectLayoutItemModel> models = new ArrayList<SalesforceSObjectLayoutItemModel>();
		
		for(String layoutItem : sObjectLayoutItems)
		{
			SalesforceSObjectLayoutItemModel model = new SalesforceSObjectLayoutItemModel();
			// context is reused and now points at the current layout item instead of the sObject
			// summary.
			context =  JsonDataExtractor.getDocumentContext(layoutItem);
			model.tab = tab;
			model.form = form;
			model.metaProperties.s_cObject = s_cObject;
			// Fields not read from the layout are set to empty strings, so Jackson writes ""
			// rather than null.
			model.action = "";
			model.fieldID = "";
			model.sampleTestData = "";
			
			items = JsonDataExtractor.getParsedData(context, "$.editableForNew");
			// Items that lack editableForNew, or have it false, are skipped; Boolean.parseBoolean
			// gives false for any text other than true in any case.
			if(items.size() == 0)
			{
				continue;
			}
			
			boolean isEditable = Boolean.parseBoolean(items.get(0).replaceAll("^\"|\"$", ""));
			
			if(!isEditable)
			{
				continue;
			}
			
			// Only the first component's details name is kept as the API name; an item with no
			// component details is dropped.
			items = JsonDataExtractor.getParsedData(context, "$.layoutComponents[*].details.name");
			if(items.size() == 0)
			{
				continue;
			}
			
			model.metaProperties.apiName = items.get(0).replaceAll("^\"|\"$", "");
			
			items = JsonDataExtractor.getParsedData(context, "$.label");
			if(items.size() > 0)
			{
				String logicalName = items.get(0).replaceAll("^\"|\"$", "");
				// For example, sObject Account and label Account Name give Account.Account Name.
				model.fieldIdLogicalName = s_cObject + "." + logicalName;
				model.metaProperties.label = logicalName;
			}
			
			// The deep scan takes the first details.type found anywhere in the item.
			items = JsonDataExtractor.getParsedData(context, "$..details.type");
			if(items.size() > 0)
			{
				String type = items.get(0).replaceAll("^\"|\"$", "");
				model.fieldType = type;
				model.metaProperties.dataType = type;
			}
			
			items = JsonDataExtractor.getParsedData(context, "$.required");
			if(items.size() > 0)
			{
				// Kept as text, so a JSON true becomes the string true.
				model.mandatory = items.get(0).replaceAll("^\"|\"$", "");
			}
			
			items = JsonDataExtractor.getParsedData(context, "$.layoutComponents[*].details.label");
			if(items.size() > 0)
			{
				model.metaProperties.detailLabel = items.get(0).replaceAll("^\"|\"$", "");
			}		
			
			models.add(model);
		}
		return models;
	}
	
	public ArrayList<ApplicationDataDictionary> getAllSObjectLayoutItemModels(String endPoint, IAuthentication auth) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException

	{
		// Each element is one sObject's summary, passed straight to getLayoutItemModels, so each
		// sObject costs one layouts request.
		ArrayList<String> sObjectInfoJson = getAllSObjects(endPoint, auth);
		ArrayList<ApplicationDataDictionary> allSObjectModels = new ArrayList<ApplicationDataDictionary>();
		if(sObjectInfoJson.size() > 0)
		{
			for(String sObjectInfo : sObjectInfoJson)
			{
				// One dictionary per sObject keeps each object's fields grouped in the result.
				ApplicationDataDictionary dic = new ApplicationDataDictionary();
				dic.sObjectLayoutItems = getLayoutItemModels(endPoint, auth, sObjectInfo);
				allSObjectModels.add(dic);
			}
		}
		
			
		return allSObjectModels;
		
	}
		
		
	/**
	 * Writes the models as pretty-printed JSON under ApplicationDictionaries; on a
	 * JsonProcessingException it prints the stack trace and returns an empty string.
	 */
	public String getApplicationDictionaries(ArrayList<SalesforceSObjectLayoutItemModel> models)
	{
		ApplicationDataDictionary dic = new ApplicationDataDictionary();
		dic.sObjectLayoutItems = models;		
				
		ObjectMapper mapper = new ObjectMapper();
	
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(dic);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} 
		
		return "";
	}
}

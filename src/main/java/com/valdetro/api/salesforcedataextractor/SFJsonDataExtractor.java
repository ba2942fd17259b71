package com.valdetro.api.salesforcedataextractor;

import com.valdetro.api.authentication.IAuthentication;
import com.valdetro.api.jsondataextractor.JsonDataExtractor;
import com.valdetro.api.restapi.RequestParameter;
import com.valdetro.api.restapi.RestApiClient;
import com.valdetro.api.utility.RequestParameterType;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SFJsonDataExtractor 
{
	/**
	 * Eager singleton. The private constructor below keeps this the only instance.
	 */
	private static SFJsonDataExtractor _extractor = new SFJsonDataExtractor();
	/**
	 * All caches are static, so they are shared by every caller for the life of the process. They
	 * are keyed only by name, not by endpoint or credentials, and are plain HashMaps with no
	 * locking.
	 */
	private static String _organizationID = "";
	private static HashMap<String, String> _sObjectsLayoutData = new HashMap<String, String>();  // To store data of API like : https://<Instance_URL>/services/data/v43.0/sobjects/<Name-of-Custom_Object>/describe/layouts
	private static HashMap<String , String> _sObjectsDescribeData = new HashMap<String, String>(); // To store data of API like : https://<Instance_URL>/services/data/v43.0/sobjects/<Name-Of-Custom-Object>/describe
	private static HashMap<String , String> _entityDefinitionsOfComponentData = new HashMap<String, String>(); // To store data of API like : https://<Instance_URL>/services/data/v43.0/tooling/query?q=SELECT DurableId FROM EntityDefinition Where QualifiedApiName='__Name-Of-Compoent__c'
	private static HashMap<String , String> _sObjectsRecordPageFlexiPageRegion = new HashMap<String, String>(); // To store data of API like : https://<Instance_URL>/services/data/v43.0/tooling/query?q=select+Metadata+from+FlexiPage+where+EntityDefinitionId='__Name-Of-Compoent__c'+AND+type='RecordPage'
	private static HashMap<String , String> _flexiComponentsPageSource = new HashMap<String, String>(); // To store data of API like : https://<Instance_URL>/services/data/v43.0/tooling/query?q=Select+source+from+auradefinition+where+deftype='Component'+AND+auradefinitionbundleid+in+(select+id+from+auradefinitionbundle+where+MasterLabel='__Name-Of-Compoent')
	
	private final String _sObjectLayoutUrl = "%s/services/data/v43.0/sobjects/%s/describe/layouts";   // https://<Instance_URL>/services/data/v43.0/sobjects/<Name of Custom_Object>/describe/layouts
	private final String _sObjectLayoutUrlPerRecord = "%s/services/data/v43.0/sobjects/%s/describe/layouts/%s";   // https://<Instance_URL>/services/data/v43.0/sobjects/<Name of Custom_Object>/describe/layouts/<RecordTypeId>
	private final String _sObjectDescribeUrl = "%s/services/data/v43.0/sobjects/%s/describe"; // https://<Instance_URL>/services/data/v43.0/sobjects/<Name-of-Custom-Object>/describe
	private final String _customLabelRequestUrl = "%s/services/Soap/m/43.0/%s"; // https://<Instance_URL>/services/Soap/m/43.0/<Organization_ID>
	private final String _sObjectEntityDefinitionIdUrl = "%s/services/data/v43.0/tooling/query?q=SELECT DurableId FROM EntityDefinition Where QualifiedApiName='%s'"; // https://<Instance_URL>/services/data/v43.0/tooling/query?q=SELECT DurableId FROM EntityDefinition Where QualifiedApiName=<NAME_OF_COMPONENT>__c
	private final String _sObjectRecordPageRegionUrl = "%s/services/data/v43.0/tooling/query?q=select+Metadata+from+FlexiPage+where+EntityDefinitionId='%s'+AND+type='RecordPage'"; // https://<Instance_URL>/services/data/v43.0/tooling/query?q=select+Metadata+from+FlexiPage+where+EntityDefinitionId='<NAME_OF_COMPONENT>__c'+AND+type='RecordPage'
	private final String _flexiComponentSourceUrl = "%s/services/data/v43.0/tooling/query?q=Select+source+from+auradefinition+where+deftype='Component'+AND+auradefinitionbundleid+in+(select+id+from+auradefinitionbundle+where+MasterLabel='%s')"; // https://<Instance_URL>/services/data/v43.0/tooling/query?q=Select+source+from+auradefinition+where+deftype='Component'+AND+auradefinitionbundleid+in+(select+id+from+auradefinitionbundle+where+MasterLabel='<NAME-OF-COMPONENT>')
	
	private SFJsonDataExtractor()
	{
		
	}
	
	public static SFJsonDataExtractor Instance()
	{
		return _extractor;
	}
	
	// method to get the organizational ID
	public String GetOrganizationID(String endPoint , IAuthentication auth) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		// Once an ID has been fetched, it is returned for every later endpoint and auth without
		// another request.
		if(_organizationID != null && !_organizationID.isEmpty())
			return _organizationID;
		
		String urlTemplate = "%s/services/data/v42.0/query?q=SELECT+Id+FROM+Organization"; // url to retrive the Organization ID
		
		String url = String.format(urlTemplate, endPoint); // Make the url from the instance URLname
		
		RestApiClient client = new RestApiClient(auth);  
		
		String jsonData = client.Get(url);	// get data from the URL
		
		ArrayList<String> allComponents = JsonDataExtractor.GetDataUsingJsonPath(jsonData, "$.records[0].Id");  // Using JSON path retrive id value
		
		// The loop body runs at most once, so this is "first match, or null". A null result is not
		// cached, so the next call asks again.
		for(String component: allComponents)
        {
        	// Removes one leading and one trailing double quote: "\"abc\"" becomes "abc".
        	String id = component.replaceAll("^\"|\"$", "");  // strip the surrounding quotes
        	_organizationID = id; // set the id to the OraganizationID
        	return id;  // return the Organization ID
        }
		return null;  // return null
	}
	
	// Retrive the api names of the sobjects whose label matches the fixed app label
	public ArrayList<String> GetSObjectLabel(String endPoint , IAuthentication auth) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		String urlTemplate = "%s/services/data/v41.0/metadata"; // url from which to get sobject names
		String url = String.format(urlTemplate, endPoint);  // Formate the url from the Endpoint
		
		RestApiClient client = new RestApiClient(auth); 
		
		String jsonData = client.Get(url);     // get sobjects from the url
		
		// The label filter is a fixed text, so only sobjects whose label or plural label equals it
		// exactly are returned. No match gives an empty list.
		ArrayList<String> allComponents = JsonDataExtractor.GetDataUsingJsonPath(jsonData, "$.sobjects[?(@.label=='MY APP 2' || @.labelPlural=='MY APP 2')].name"); // for retriving sobject 
		allComponents.replaceAll(name -> name.replaceAll("^\"|\"$", ""));  // strip the surrounding quotes
		return allComponents;  // return array list of sobject api names
	}
	
	//get layout from the api and cache them for later use
	public ArrayList<String> GetLabelUsingApiName(String endPoint ,String layoutName, String apiName, IAuthentication auth ) throws KeyManagementException, ClientProtocolException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		// A cached entry is reused whenever the layout name matches, without a new request.
		String jsonData ="";
		// check the jsondata from the local cache
		if (_sObjectsLayoutData.containsKey(layoutName))
		{
			System.out.println("!!!!!!!!!!!!!!!!!!  Get JSON Data from Store !!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			jsonData =  _sObjectsLayoutData.get(layoutName);
		}
		else
		{
			String url = String.format(_sObjectLayoutUrl, endPoint, layoutName);
			RestApiClient client = new RestApiClient(auth);
			jsonData = client.Get(url);
			_sObjectsLayoutData.put(layoutName, jsonData);
		}
		ArrayList<String> labels = new ArrayList<String>();
		
		
		ArrayList<String> allComponents = JsonDataExtractor.GetDataUsingJsonPath(jsonData, "$.layouts[*].editLayoutSections[*]..layoutItems[*]");
	   
		for(String comp: allComponents)
        {
           ArrayList<String> names = JsonDataExtractor.GetDataUsingJsonPath(comp, "$..name");
	       if(names.size() > 0)
	       {
	           String itemApiName = names.get(0);
	           itemApiName = itemApiName.replaceAll("^\"|\"$", "");
	           if(itemApiName.equals(apiName))
	           {
	               ArrayList<String> componentLabel = JsonDataExtractor.GetDataUsingJsonPath(comp, "$.label");
	               
	               if(componentLabel.size() > 0)
	               {
	                   String label = componentLabel.get(0);
	                   label = label.replaceAll("^\"|\"$", "");
	                   labels.add(label);
	               }
	               
	               // Only the first layout item whose first nested name equals apiName contributes
	               // a label.
	               break; // break is added to not search for other apiName after it has founded the one
	           }
	       }
        }
		
		// This second lookup runs even when the loop above already found a label. The result can
		// therefore hold zero, one or two entries, and the two may be equal.
		String jsonPath = String.format("$.layouts[*].editLayoutSections[*]..[?(@.name=='%s')].label", apiName);
		
		ArrayList<String> componentDetailLabel = JsonDataExtractor.GetDataUsingJsonPath(jsonData, jsonPath);
		if(componentDetailLabel.size() > 0)
		{
			String label = componentDetailLabel.get(0);
			label = label.replaceAll("^\"|\"$", "");
			labels.add(label);
		}
		
		return labels;
	}

	// get the record type specific layout from the describe api
	public ArrayList<String> GetLabelUsingApiName(String endPoint ,String sObjectName, String apiName,String recordId, IAuthentication auth ) throws KeyManagementException, ClientProtocolException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
		String layoutName = sObjectName;
		// The cache key joins the object and record type, with spaces turned into underscores:
		// "Account" and "Sales Rep" give "Account_Sales_Rep". The map is shared with the other
		// overload, which keys by bare layout name.
		layoutName = layoutName+"_"+recordId;
		layoutName = layoutName.replaceAll(" ", "_");
		System.out.println("!!!!!!!!!!!!!!!!!!!!!!ENDPOINT "+endPoint+"!!!!!!!!!!!!!!!!!!!!!!!!!");
		System.out.println("!!!!!!!!!!!!!!!!!!!!!!LAYOUTNAME "+layoutName+"!!!!!!!!!!!!!!!!!!!!!!!!!");
		System.out.println("!!!!!!!!!!!!!!!!!!!!!!RECORD ID "+recordId+"!!!!!!!!!!!!!!!!!!!!!!!!!");
		String jsonData ="";
		if (_sObjectsLayoutData.containsKey(layoutName))
		{	
			System.out.println("!!!!!!!!!!!!!!!!!!  Get JSON Data from Store !!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			jsonData =  _sObjectsLayoutData.get(layoutName);
		}
		else
		{
			String url = String.format(_sObjectLayoutUrl, endPoint, sObjectName); // formate the layout retrvial url
			System.out.println("!!!!!!!!!!!!!!!!!!  "+url+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			RestApiClient client = new RestApiClient(auth);
			jsonData = client.Get(url); // get the layouts from the API
			// recordId is matched against the mapping name, so callers pass a record type name
			// here. If no mapping matches, there are no labels.
			ArrayList<String> layoutRecordIds = JsonDataExtractor.GetDataUsingJsonPath(jsonData, "$.recordTypeMappings[?(@.name=='"+recordId+"')].recordTypeId"); // get the layout record specific ID from the record ID
			if(layoutRecordIds.isEmpty())
				return new ArrayList<String>();
			String recordTypeId = layoutRecordIds.get(0); 
			recordTypeId = recordTypeId.replaceAll("^\"|\"$", ""); // strip the surrounding quotes of the recordTypeID
			String record_layoutUrl = String.format(_sObjectLayoutUrlPerRecord, endPoint, sObjectName,recordTypeId); // formate the url for the sobjects record specific page 
			System.out.println("!!!!!!!!!!!!!!!!!!  "+record_layoutUrl+" !!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			jsonData = client.Get(record_layoutUrl); // get the record specfific layout from the API
			_sObjectsLayoutData.put(layoutName, jsonData); // add data to the local cache store
		}
		ArrayList<String> labels = new ArrayList<String>();
		
		
		// The per-record-type response has editLayoutSections at its root, unlike the combined
		// layouts response, which nests it under $.layouts[*].
		ArrayList<String> allComponents = JsonDataExtractor.GetDataUsingJsonPath(jsonData, "$.editLayoutSections[*]..layoutItems[*]");
	   
		for(String comp: allComponents)
        {
           ArrayList<String> names = JsonDataExtractor.GetDataUsingJsonPath(comp, "$..name");
	       if(names.size() > 0)
	       {
	           String itemApiName = names.get(0);
	           itemApiName = itemApiName.replaceAll("^\"|\"$", "");
	           if(itemApiName.equals(apiName))
	           {
	               ArrayList<String> componentLabel = JsonDataExtractor.GetDataUsingJsonPath(comp, "$.label");
	               
	               if(componentLabel.size() > 0)
	               {
	                   String label = componentLabel.get(0);
	                   label = label.replaceAll("^\"|\"$", "");
	                   labels.add(label);
	               }
	               
	               break; // break is added to not search for other apiName after it has founded the one
	           }
	       }
        }
		
		String jsonPath = String.format("$.editLayoutSections[*]..[?(@.name=='%s')].label", apiName);
		
		ArrayList<String> componentDetailLabel = JsonDataExtractor.GetDataUsingJsonPath(jsonData, jsonPath);
		if(componentDetailLabel.size() > 0)
		{
			String label = componentDetailLabel.get(0);
			label = label.replaceAll("^\"|\"$", "");
			labels.add(label);
		}
		
		return labels;
	}
	
	// get token from the login API authentication method
    public ArrayList<String> GetSalesforceAppToken(String Url , String clientID , String clientSecret , String username , String password) throws Exception
    {
    	URI uri = new URI(Url);
    	String endPoint = uri.getScheme()+"://"+uri.getAuthority();
    	
    	String sfUrl = endPoint+"/services/oauth2/token";
    	
    	// No auth is passed, because this request is the one that obtains the token. The login
    	// goes in a form body, so that the password and secret stay out of the URL.
    	RestApiClient client = new RestApiClient(null);
	 	client.AddParameter(new RequestParameter("grant_type","password",RequestParameterType.RequestBody));
	 	client.AddParameter(new RequestParameter("client_id",clientID,RequestParameterType.RequestBody));
	 	client.AddParameter(new RequestParameter("client_secret",clientSecret,RequestParameterType.RequestBody));
	 	client.AddParameter(new RequestParameter("username",username,RequestParameterType.RequestBody));
	 	client.AddParameter(new RequestParameter("password",password,RequestParameterType.RequestBody));
	 	
	 	String jsonData = client.Post(sfUrl);
	 	
	 	ArrayList<String> token = JsonDataExtractor.GetDataUsingJsonPath(jsonData,"$.access_token");
	 	if(token.size() > 0)
	 	{
	 		// The order is fixed: index 0 is the instance URL and index 1 is the access token. A
	 		// response without instance_url makes get(0) throw.
	 		ArrayList<String> tokenWithUrl = new ArrayList<String>();
	 		ArrayList<String> url = JsonDataExtractor.GetDataUsingJsonPath(jsonData,"$.instance_url");
	 		tokenWithUrl.add(url.get(0).replaceAll("^\"|\"$", ""));
	 		tokenWithUrl.add(token.get(0).replaceAll("^\"|\"$", ""));
	 		return tokenWithUrl;
	 	}
		else
		{
			// The raw response body becomes the exception message.
			throw new IllegalArgumentException(jsonData);
	 	}
    }
        
    // verify if the visual force page exist for the sobject from the description data
    public boolean ValidateVisualForcePage(String endPoint , String sObject, IAuthentication auth ) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException 
    {
    	String jsonData = "";
    	// Describe data is cached per object name and reused whatever endpoint is passed.
    	if(_sObjectsDescribeData.containsKey(sObject))
    		jsonData = _sObjectsDescribeData.get(sObject);
    	else 
    	{
    		String url = String.format(_sObjectDescribeUrl, endPoint, sObject);
			RestApiClient client = new RestApiClient(auth);
			jsonData = client.Get(url);
			_sObjectsDescribeData.put(sObject, jsonData);
    	}
    	
		ArrayList<String> allComponents = JsonDataExtractor.GetDataUsingJsonPath(jsonData, "$.actionOverrides[*].url");
	   
        for(String component: allComponents)
        {
        	String url = component.replaceAll("^\"|\"$", "");
        	// An override counts as a Visualforce page when its URL contains this host fragment.
        	// No overrides means false.
        	if(url.contains("visual.force.com"))
        	{
        		return true;
        	}
        }
        return false;
    }
    
    // get the label for the visual force page
    public ArrayList<String> GetLabelUsingApexElement(String endPoint , String apexElement, IAuthentication auth) throws Exception
    {
    	ArrayList<String> labels = new ArrayList<String>();
    	
    	// A non-empty label attribute takes precedence over the value binding.
    	String label = getAttributeValueFromXML(apexElement,"label");
    	
    	if(label != null && !label.isEmpty())
    	{
    		if(label.contains("!$Label."))
    		{
    			// The slice assumes the attribute starts with "{!$Label." (9 characters) and ends
    			// with "}": "{!$Label.Greeting}" becomes "Greeting". The check above only tests
    			// contains, so text before the marker would shift the cut.
    			label = label.substring(9, label.length()-1);
        		labels.add(GetCustomLabelName(endPoint, label, auth));
        		return labels;
    		}
    		else
    		{
    			labels.add(label);
        		return labels;
    		}
    	}
    	else
    	{
    		String value = getAttributeValueFromXML(apexElement,"value");
    		
    		// The value must look like "{!Object.Field}": "{!Account.Name}" becomes
    		// "Account.Name", which splits into "Account" and "Name". An empty or missing
    		// attribute comes back as "", and a value shorter than "{!}" gives no labels.
    		if(value.length() < 3)
    			return labels;
    		String fieldPath = value.substring(2,value.length()-1);
    		String[] objectAndField = fieldPath.split("\\.");
    		if(objectAndField.length > 1)
    		{
    			return GetLabelUsingApiName(endPoint, objectAndField[0], objectAndField[1], auth);
    		}
    	}
    	return new ArrayList<String>();
    }
    
    // get the label from the aura lightning element
    public ArrayList<String> GetLabelUsingAuraElement(String endPoint , String auraElement, IAuthentication auth) throws Exception
    {
    	ArrayList<String> labels = new ArrayList<String>();
    	
    	// A non-empty parsedLabel takes precedence over label. When both are empty, the result is
    	// an empty list.
    	String parsedLabel = getAttributeValueFromXML(auraElement,"parsedLabel");
    	
    	if(parsedLabel != null && !parsedLabel.isEmpty())
    	{
    		if(parsedLabel.contains("!$Label."))
    		{
    			// Same 9-character cut as for the apex label: "{!$Label.Title}" becomes "Title".
    			parsedLabel = parsedLabel.substring(9, parsedLabel.length()-1);
        		labels.add(GetCustomLabelName(endPoint, parsedLabel, auth));
        		return labels;
    		}
    		else
    		{
    			labels.add(parsedLabel);
        		return labels;
    		}
    	}
    	else
    	{
    		String label = getAttributeValueFromXML(auraElement,"label");
    		if(label != null && !label.isEmpty())
    		{
    			if(label.contains("!$Label."))
        		{
    				// Same 9-character cut, applied to the plain label attribute when parsedLabel
    				// is empty.
    				label = label.substring(9, label.length()-1);
        			labels.add(GetCustomLabelName(endPoint, label, auth));
        			return labels;
        		}
    			else if(label.toLowerCase().contains("!v."))
        		{
        			return new ArrayList<String>();
        		}
        		else
        		{
        			labels.add(label);
            		return labels;
        		}
    		}
    	}
    	return new ArrayList<String>();
    }
    
    /**
     * Returns "" both when the attribute is absent and when parsing fails, because the exception
     * is only printed. Callers cannot tell the two apart.
     */
    public static String getAttributeValueFromXML(String xmlString , String attribute) 
	{
    	String label = "";
		try 
		{
			Document document = loadXMLFromString(xmlString);
			
	        //get root 
			document.getDocumentElement().normalize();
			
			Element rootEle = document.getDocumentElement();
					
			//get the attribute
	        label = rootEle.getAttribute(attribute);
	        
	        System.out.println("Label : <" + label +">");
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return label;
	}
    
    public static Document loadXMLFromString(String xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or includes
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
	    DocumentBuilder builder = factory.newDocumentBuilder();
	    InputSource is = new InputSource(new StringReader(xml));
	    return builder.parse(is);
	}
    
    // escape the xml special characters of a text value
    private static String escapeXml(String text)
    {
    	if(text == null)
    		return null;
    	// "&" is replaced first so the entities added by the later replacements are not escaped
    	// again: "<" becomes "&lt;", not "&amp;lt;".
    	return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    // retrive the custom label text from the custom label name
    public String GetCustomLabelName(String endPoint , String customLabel, IAuthentication auth) throws Exception
	{
	   String requestXML ="<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" + 
                           "<env:Envelope xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n" + 
                           "    <env:Header>\r\n" + 
                           "        <n1:SessionHeader xmlns:n1=\"http://soap.sforce.com/2006/04/metadata\">\r\n" + 
                           "	       <n1:sessionId>"+auth.Token()+"</n1:sessionId>\r\n" + 
                           "	    </n1:SessionHeader>\r\n" + 
                           "	</env:Header>\r\n" + 
                           "	<env:Body>\r\n" + 
                           "	    <n1:readMetadata xmlns:n1=\"http://soap.sforce.com/2006/04/metadata\">\r\n" + 
                           "		    <n1:type type=\"xsd:string\">CustomLabel</n1:type>\r\n" + 
                           "			<n1:fullNames type=\"xsd:string\">"+escapeXml(customLabel)+"</n1:fullNames>\r\n" + 
                           "		</n1:readMetadata>\r\n" + 
                           "	</env:Body>\r\n" + 
                           "</env:Envelope>";
	   
	        // Get organizational ID to make the soap request
			String organizationID = GetOrganizationID(endPoint, auth);
			String requestUrl = String.format(_customLabelRequestUrl, endPoint,organizationID);
			// No auth object is passed, because the session ID travels in the SOAP header instead.
			RestApiClient restClient = new RestApiClient(null);
			//Add header parameters
			restClient.AddParameter(new RequestParameter("SOAPAction", endPoint, RequestParameterType.RequestHeader));
			restClient.AddParameter(new RequestParameter("Content-Type", "text/xml", RequestParameterType.RequestHeader));
			//Add body parameter
			restClient.AddParameter(new RequestParameter("", requestXML, RequestParameterType.RequestBody));
			String xmlData = restClient.Post(requestUrl);
			
			Document doc = loadXMLFromString(xmlData);
		    // Takes the text of the first "value" element anywhere in the response. When there is
		    // none, the result is "", the same as for an unknown label.
		    NodeList nodes = doc.getElementsByTagName("value");
		    
		    if(nodes.getLength() > 0)
		    {
		        return nodes.item(0).getTextContent();
		    }
	        return "";
	}
    
    // retrive the entity definition of the component from the apiname
    public String GetSObjectEntityDefinitionId(String endPoint , IAuthentication auth , String sObject) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException
	{
    	// Only non-null results are stored, so a lookup that found nothing is repeated on the next
    	// call.
    	if(_entityDefinitionsOfComponentData.containsKey(sObject))
    		return _entityDefinitionsOfComponentData.get(sObject);
    	
    	String url = String.format(_sObjectEntityDefinitionIdUrl, endPoint, sObject);
    	
		RestApiClient client = new RestApiClient(auth);
		
		String jsonData = client.Get(url);

		ArrayList<String> allComponents = JsonDataExtractor.GetDataUsingJsonPath(jsonData, "$.records[0].DurableId");
		
		for(String component: allComponents)
        {
        	String id = component.replaceAll("^\"|\"$", "");
        	_entityDefinitionsOfComponentData.put(sObject, id);
        	return id;
        }
		return null;  
	}
	
    // retrive the flexi page region of the record page from the api and cache it
    public String GetFlexiPageRegion(String endPoint , IAuthentication auth , String durableId) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException
    {
    	
    	// The cache is keyed by the durable ID passed in, independent of endpoint.
    	if(_sObjectsRecordPageFlexiPageRegion.containsKey(durableId))
    		return _sObjectsRecordPageFlexiPageRegion.get(durableId);
    	
    	String url = String.format(_sObjectRecordPageRegionUrl, endPoint, durableId);
    	
    	RestApiClient client = new RestApiClient(auth);
    	
    	String jsonData = client.Get(url);
    	
    	ArrayList<String> allComponents = JsonDataExtractor.GetDataUsingJsonPath(jsonData, "$.records[0].Metadata");
    	
    	for(String component: allComponents)
        {
    		String region = component.replaceAll("^\"|\"$", "");
    		_sObjectsRecordPageFlexiPageRegion.put(durableId, region);
        	return region;
        }
    	return null;
    }
    
    // get source page of an aura component from the API call
    public String GetComponentPageSource(String endPoint , IAuthentication auth, String componentName ) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException
    {
    	// Cached per component name. Quotes are stripped only from the ends of the source, not
    	// inside it.
    	if(_flexiComponentsPageSource.containsKey(componentName))
    		return _flexiComponentsPageSource.get(componentName);
    	
    	String url = String.format(_flexiComponentSourceUrl, endPoint, componentName);
    
    	RestApiClient client = new RestApiClient(auth);
    	
    	String jsonData = client.Get(url);
    	ArrayList<String> allComponents = JsonDataExtractor.GetDataUsingJsonPath(jsonData, "$.records[0].Source");
    	for(String component: allComponents)
        {
        	String source = component.replaceAll("^\"|\"$", "");
        	_flexiComponentsPageSource.put(componentName, source);
        	return source;
        }
    	return null;
    }
    
    // execute SOQL query from the query url
    public String ExecuteSOQLQuery(String endpoint , IAuthentication auth, String query) throws KeyManagementException,
            NoSuchAlgorithmException, KeyStoreException, IOException {
        // Each method pins its own API version, so changing one URL template does not affect the
        // others.
        final String urlTemplate = "%s/services/data/v53.0/query";
        // The query goes as the q parameter, encoded whole, so "&", "#" and "+" stay part of it.
        final String url = String.format(urlTemplate,endpoint);
        final RestApiClient client = new RestApiClient(auth);
        client.AddParameter(new RequestParameter("q", query, RequestParameterType.QueryString));
        return client.Get(url);
    }
}

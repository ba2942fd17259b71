/*
 * Stand-in for a Salesforce org, for the tests and the example; it is not Salesforce. A small HTTP
 * server on localhost that answers the OAuth login, REST, Tooling, SOAP Metadata and Bulk API 2.0
 * calls that the library makes, computed from the data of a JSON file (stubs/org.json) that it
 * keeps in memory.
 */
package salesforceorg;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SalesforceOrgStub
{
	static final ObjectMapper mapper = new ObjectMapper();
	private static final Pattern restPath = Pattern.compile("/services/data/v\\d+\\.\\d+/(.*)");
	private static final Pattern sObjectPath = Pattern.compile("sobjects/([^/]+)(/describe(/layouts(/([^/]+))?)?)?");

	final JsonNode data;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final BulkIngest bulk = new BulkIngest(this);
	private final HttpServer server;

	// an answer: its status, content type and body
	record Reply(int status, String type, String body)
	{
		static Reply Json(int status, JsonNode json)
		{
			return new Reply(status, "application/json", json.toString());
		}
	}

	// an error that the org answers as [{"errorCode","message"}]
	static class OrgError extends RuntimeException
	{
		final int status;
		final String code;

		OrgError(int status, String code, String message)
		{
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	// a queryable table: its name as the data spells it, its field names and its rows
	record Table(String name, Iterable<String> fields, ArrayNode rows)
	{
		String Field(String field)
		{
			for(String name : fields)
			{
				if(name.equalsIgnoreCase(field))
					return name;
			}
			throw new OrgError(400, "INVALID_FIELD", "No such column '" + field + "' on entity '" + name + "'");
		}
	}

	public SalesforceOrgStub(int port, String dataFile) throws IOException
	{
		data = mapper.readTree(new File(dataFile));
		// Serves plain HTTP on localhost, whereas Salesforce answers only over HTTPS.
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::Handle);
		server.start();
	}

	public String Url()
	{
		return "http://localhost:" + server.getAddress().getPort();
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		String dataFile = args.length > 1 ? args[1] : "stubs/org.json";
		SalesforceOrgStub stub = new SalesforceOrgStub(port, dataFile);
		System.out.println("Salesforce org stand-in listening on " + stub.Url() + " (data: " + dataFile + ")");
		Thread.currentThread().join();
	}

	private void Handle(HttpExchange exchange) throws IOException
	{
		Reply reply;
		try
		{
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reply = Answer(exchange, body);
		}
		catch (OrgError e)
		{
			reply = Reply.Json(e.status, mapper.createArrayNode().add(mapper.createObjectNode().put("errorCode", e.code).put("message", e.getMessage())));
		}
		catch (Exception e)
		{
			reply = new Reply(500, "text/plain", e.toString());
		}
		byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply.type() + ";charset=UTF-8");
		exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private Reply Answer(HttpExchange exchange, String body) throws Exception
	{
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if(path.equals("/services/oauth2/token") && method.equals("POST"))
			return Login(QueryParameters(body));
		if(path.startsWith("/services/Soap/m/") && method.equals("POST"))
			return ReadMetadata(body);

		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		// Tokens here never expire and are only ever added, unlike Salesforce sessions, which time
		// out.
		if(authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", "")))
			throw new OrgError(401, "INVALID_SESSION_ID", "Session expired or invalid");

		Matcher rest = restPath.matcher(path);
		if(!rest.matches())
			throw new OrgError(404, "NOT_FOUND", "The requested resource does not exist");
		String resource = rest.group(1);
		if(resource.startsWith("jobs/ingest"))
			return bulk.Answer(method, resource, body);
		// Salesforce REST also takes POST, PATCH and DELETE on sObject records; outside
		// jobs/ingest, this stub answers 405 to any method but GET.
		if(!method.equals("GET"))
			throw new OrgError(405, "METHOD_NOT_ALLOWED", "HTTP Method '" + method + "' not allowed");
		if(resource.equals("sobjects") || resource.equals("metadata"))
		{
			ObjectNode answer = mapper.createObjectNode();
			ArrayNode list = answer.put("encoding", "UTF-8").putArray("sobjects");
			for(JsonNode sObject : data.get("sobjects"))
				list.add(Summary(sObject));
			return Reply.Json(200, answer);
		}
		if(resource.equals("query") || resource.equals("tooling/query"))
		{
			String soql = QueryParameters(exchange.getRequestURI().getRawQuery()).getOrDefault("q", "");
			return Reply.Json(200, Soql.Answer(soql, resource.equals("query") ? RestTables() : ToolingTables()));
		}
		Matcher describe = sObjectPath.matcher(resource);
		if(!describe.matches())
			throw new OrgError(404, "NOT_FOUND", "The requested resource does not exist");
		JsonNode sObject = SObject(describe.group(1));
		if(describe.group(2) == null)
			return Reply.Json(200, mapper.createObjectNode().set("objectDescribe", Summary(sObject)));
		if(describe.group(3) == null)
			return Reply.Json(200, ((ObjectNode) sObject.deepCopy()).without(List.of("sections", "recordTypes", "records")));
		return Reply.Json(200, describe.group(5) == null ? Layouts(sObject) : RecordTypeLayout(sObject, describe.group(5)));
	}

	private Reply Login(Map<String, String> parameters)
	{
		JsonNode login = data.get("login");
		// Salesforce also supports other OAuth flows, such as refresh_token; this stub accepts
		// only the password grant and answers the rest with unsupported_grant_type.
		if(!"password".equals(parameters.get("grant_type")))
			return Reply.Json(400, mapper.createObjectNode().put("error", "unsupported_grant_type").put("error_description", "grant type not supported"));
		for(Iterator<String> names = login.fieldNames(); names.hasNext();)
		{
			String name = names.next();
			if(!login.get(name).asText().equals(parameters.get(name)))
				return Reply.Json(400, mapper.createObjectNode().put("error", "invalid_grant").put("error_description", "authentication failure"));
		}
		String token = data.get("organization").get("Id").asText() + "!" + UUID.randomUUID().toString().replace("-", "");
		tokens.add(token);
		// Salesforce's token reply also holds id and signature; this stub sends only these four
		// fields.
		return Reply.Json(200, mapper.createObjectNode().put("access_token", token).put("instance_url", Url())
				.put("token_type", "Bearer").put("issued_at", String.valueOf(System.currentTimeMillis())));
	}

	// readMetadata of CustomLabel over the SOAP Metadata API; the session id travels in the SessionHeader
	private Reply ReadMetadata(String body) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
		String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns=\"http://soap.sforce.com/2006/04/metadata\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";
		String fault = "<soapenv:Fault><faultcode>%s</faultcode><faultstring>%s</faultstring></soapenv:Fault>";
		if(!tokens.contains(Text(request, "sessionId")))
			return new Reply(500, "text/xml", String.format(envelope, String.format(fault, "sf:INVALID_SESSION_ID", "INVALID_SESSION_ID: Invalid Session ID found in SessionHeader")));
		// Salesforce's readMetadata reads many metadata types; this stub faults on any type but
		// CustomLabel.
		if(!Text(request, "type").equals("CustomLabel"))
			return new Reply(500, "text/xml", String.format(envelope, String.format(fault, "sf:INVALID_TYPE", "INVALID_TYPE: only CustomLabel can be read")));

		StringBuilder records = new StringBuilder();
		NodeList fullNames = request.getElementsByTagNameNS("*", "fullNames");
		for(int i = 0; i < fullNames.getLength(); i++)
		{
			String fullName = fullNames.item(i).getTextContent().trim();
			JsonNode value = data.get("customLabels").get(fullName);
			if(value == null)
				records.append("<records xsi:nil=\"true\"/>");
			else
				records.append("<records xsi:type=\"CustomLabel\"><fullName>").append(EscapeXml(fullName)).append("</fullName><language>en_US</language><protected>true</protected><shortDescription>")
						.append(EscapeXml(fullName)).append("</shortDescription><value>").append(EscapeXml(value.asText())).append("</value></records>");
		}
		return new Reply(200, "text/xml", String.format(envelope, "<readMetadataResponse><result>" + records + "</result></readMetadataResponse>"));
	}

	private static String Text(Document document, String localName)
	{
		NodeList nodes = document.getElementsByTagNameNS("*", localName);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static String EscapeXml(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static Map<String, String> QueryParameters(String rawQuery)
	{
		Map<String, String> parameters = new HashMap<String, String>();
		if(rawQuery == null)
			return parameters;
		for(String pair : rawQuery.split("&"))
		{
			String[] nameAndValue = pair.split("=", 2);
			parameters.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
		}
		return parameters;
	}

	JsonNode SObject(String name)
	{
		for(JsonNode sObject : data.get("sobjects"))
		{
			if(sObject.get("name").asText().equalsIgnoreCase(name))
				return sObject;
		}
		throw new OrgError(404, "NOT_FOUND", "The requested resource does not exist");
	}

	static JsonNode Field(JsonNode sObject, String name)
	{
		for(JsonNode field : sObject.get("fields"))
		{
			if(field.get("name").asText().equalsIgnoreCase(name))
				return field;
		}
		return null;
	}

	private static ObjectNode Summary(JsonNode sObject)
	{
		ObjectNode summary = mapper.createObjectNode();
		for(String key : new String[] { "name", "label", "labelPlural", "keyPrefix" })
			summary.set(key, sObject.get(key));
		return summary;
	}

	private static ObjectNode Layouts(JsonNode sObject)
	{
		ObjectNode answer = mapper.createObjectNode();
		ArrayNode layouts = answer.putArray("layouts");
		ArrayNode mappings = answer.putArray("recordTypeMappings");
		String defaultLayoutId = "00h" + sObject.get("keyPrefix").asText() + "000000000000";
		layouts.add(Layout(sObject, sObject.get("sections"), defaultLayoutId));
		for(JsonNode recordType : sObject.get("recordTypes"))
		{
			String recordTypeId = recordType.get("recordTypeId").asText();
			String layoutId = recordType.has("sections") ? "00h" + recordTypeId.substring(3) : defaultLayoutId;
			if(recordType.has("sections"))
				layouts.add(Layout(sObject, recordType.get("sections"), layoutId));
			mappings.addObject().put("name", recordType.get("name").asText()).put("recordTypeId", recordTypeId).put("layoutId", layoutId);
		}
		return answer;
	}

	private static ObjectNode RecordTypeLayout(JsonNode sObject, String recordTypeId)
	{
		for(JsonNode recordType : sObject.get("recordTypes"))
		{
			if(recordType.get("recordTypeId").asText().equals(recordTypeId))
				return Layout(sObject, recordType.has("sections") ? recordType.get("sections") : sObject.get("sections"), "00h" + recordTypeId.substring(3));
		}
		throw new OrgError(404, "NOT_FOUND", "The requested resource does not exist");
	}

	// one layout item a row for each field named in a section, the same in the detail and edit sections
	private static ObjectNode Layout(JsonNode sObject, JsonNode sections, String layoutId)
	{
		ObjectNode layout = mapper.createObjectNode().put("id", layoutId);
		ArrayNode detailSections = layout.putArray("detailLayoutSections");
		ArrayNode editSections = layout.putArray("editLayoutSections");
		for(Iterator<Map.Entry<String, JsonNode>> entries = sections.fields(); entries.hasNext();)
		{
			Map.Entry<String, JsonNode> entry = entries.next();
			ObjectNode section = mapper.createObjectNode().put("heading", entry.getKey());
			ArrayNode rows = section.putArray("layoutRows");
			for(JsonNode name : entry.getValue())
			{
				JsonNode field = Field(sObject, name.asText());
				boolean createable = field.get("createable").asBoolean();
				ObjectNode item = rows.addObject().putArray("layoutItems").addObject();
				item.put("editableForNew", createable).put("label", field.get("label").asText()).put("required", createable && !field.get("nillable").asBoolean());
				item.putArray("layoutComponents").addObject().put("type", "Field").set("details", field);
			}
			detailSections.add(section);
			editSections.add(section.deepCopy());
		}
		return layout;
	}

	// REST queries read the sObjects' records and the Organization
	private Map<String, Table> RestTables()
	{
		Map<String, Table> tables = new HashMap<String, Table>();
		for(JsonNode sObject : data.get("sobjects"))
		{
			List<String> fields = new ArrayList<String>();
			sObject.get("fields").forEach(field -> fields.add(field.get("name").asText()));
			tables.put(sObject.get("name").asText().toLowerCase(), new Table(sObject.get("name").asText(), fields, (ArrayNode) sObject.get("records")));
		}
		JsonNode organization = data.get("organization");
		tables.put("organization", new Table("Organization", organization::fieldNames, mapper.createArrayNode().add(organization)));
		return tables;
	}

	// tooling queries read the tooling rows; a table's fields are those its rows hold
	private Map<String, Table> ToolingTables()
	{
		Map<String, Table> tables = new HashMap<String, Table>();
		for(Iterator<Map.Entry<String, JsonNode>> entries = data.get("tooling").fields(); entries.hasNext();)
		{
			Map.Entry<String, JsonNode> entry = entries.next();
			Set<String> fields = new LinkedHashSet<String>();
			entry.getValue().forEach(row -> row.fieldNames().forEachRemaining(fields::add));
			tables.put(entry.getKey().toLowerCase(), new Table(entry.getKey(), fields, (ArrayNode) entry.getValue()));
		}
		return tables;
	}
}

/*
 * Part of the Salesforce org stand-in: Bulk API 2.0 ingest jobs. A job takes one CSV upload and
 * processes its rows against the stand-in's records when it is closed as UploadComplete, so that
 * the first poll already tells its final state.
 */
package salesforceorg;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import salesforceorg.SalesforceOrgStub.OrgError;
import salesforceorg.SalesforceOrgStub.Reply;

class BulkIngest
{
	private final SalesforceOrgStub org;
	private final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();
	private final AtomicInteger sequence = new AtomicInteger(1000);

	private static class Job
	{
		String id;
		String operation;
		JsonNode sObject;
		String state = "Open";
		String csv = "";
		List<String> header = new ArrayList<String>();
		List<String> successfulResults = new ArrayList<String>();
		List<String> failedResults = new ArrayList<String>();
	}

	BulkIngest(SalesforceOrgStub org)
	{
		this.org = org;
	}

	// resource: jobs/ingest, jobs/ingest/{id}, or jobs/ingest/{id}/{batches|successfulResults|failedResults}
	Reply Answer(String method, String resource, String body) throws Exception
	{
		String[] parts = resource.split("/");
		if(parts.length == 2 && method.equals("POST"))
			return Reply.Json(200, Info(Create(SalesforceOrgStub.mapper.readTree(body))));
		// Salesforce lists all jobs on a GET of jobs/ingest and deletes a job on DELETE; this stub
		// answers 404 to both.
		Job job = parts.length > 2 ? jobs.get(parts[2]) : null;
		if(job == null)
			throw new OrgError(404, "NOT_FOUND", "Unknown job");
		String part = parts.length > 3 ? parts[3] : "";
		if(part.equals("batches") && method.equals("PUT"))
		{
			if(!job.state.equals("Open"))
				throw new OrgError(409, "INVALIDJOBSTATE", "Job is not open for upload");
			job.csv = body;
			return new Reply(201, "text/plain", "");
		}
		if(part.isEmpty() && method.equals("PATCH"))
		{
			String state = SalesforceOrgStub.mapper.readTree(body).path("state").asText();
			// Salesforce also lets a job be set to Aborted; this stub accepts only UploadComplete
			// and rejects anything else with 400.
			if(!state.equals("UploadComplete") || !job.state.equals("Open"))
				throw new OrgError(400, "INVALIDJOBSTATE", "Cannot set state " + state + " on a job in state " + job.state);
			job.state = state;
			ObjectNode info = Info(job);
			Process(job);
			return Reply.Json(200, info);
		}
		if(part.isEmpty() && method.equals("GET"))
			return Reply.Json(200, Info(job));
		if(part.equals("successfulResults") && method.equals("GET"))
			return new Reply(200, "text/csv", Results(job, "\"sf__Id\",\"sf__Created\"", job.successfulResults));
		if(part.equals("failedResults") && method.equals("GET"))
			return new Reply(200, "text/csv", Results(job, "\"sf__Id\",\"sf__Error\"", job.failedResults));
		throw new OrgError(404, "NOT_FOUND", "The requested resource does not exist");
	}

	private Job Create(JsonNode request)
	{
		Job job = new Job();
		job.operation = request.path("operation").asText();
		// Salesforce also accepts upsert and hardDelete; this stub refuses them as INVALIDJOB.
		if(!List.of("insert", "update", "delete").contains(job.operation))
			throw new OrgError(400, "INVALIDJOB", "Invalid operation: " + job.operation);
		try
		{
			job.sObject = org.SObject(request.path("object").asText());
		}
		catch (OrgError e)
		{
			throw new OrgError(400, "INVALIDJOB", "Unknown object: " + request.path("object").asText());
		}
		job.id = "7505g" + String.format("%013d", sequence.incrementAndGet());
		jobs.put(job.id, job);
		return job;
	}

	private static ObjectNode Info(Job job)
	{
		// Salesforce's job info carries more fields, such as createdDate, apiVersion and
		// concurrencyMode; this stub sends only these eight.
		return SalesforceOrgStub.mapper.createObjectNode().put("id", job.id).put("operation", job.operation).put("object", job.sObject.get("name").asText())
				.put("state", job.state).put("contentType", "CSV").put("lineEnding", "CRLF")
				.put("numberRecordsProcessed", job.successfulResults.size() + job.failedResults.size()).put("numberRecordsFailed", job.failedResults.size());
	}

	// a header naming a field the sObject lacks fails the whole job; otherwise each row fails or succeeds alone
	private void Process(Job job)
	{
		List<List<String>> rows = ParseCsv(job.csv);
		job.header = rows.isEmpty() ? new ArrayList<String>() : rows.remove(0);
		String unknown = null;
		for(String column : job.header)
		{
			if(SalesforceOrgStub.Field(job.sObject, column) == null && unknown == null)
				unknown = column;
		}
		for(List<String> row : rows)
		{
			if(unknown != null)
			{
				job.failedResults.add(Csv("", "INVALID_FIELD:No such column '" + unknown + "' on entity '" + job.sObject.get("name").asText() + "'", row));
				continue;
			}
			try
			{
				String id = Apply(job, row);
				job.successfulResults.add(Csv(id, String.valueOf(job.operation.equals("insert")), row));
			}
			catch (OrgError e)
			{
				job.failedResults.add(Csv("", e.code + ":" + e.getMessage(), row));
			}
		}
		job.state = unknown == null ? "JobComplete" : "Failed";
	}

	private String Apply(Job job, List<String> row)
	{
		ArrayNode records = (ArrayNode) job.sObject.get("records");
		if(job.operation.equals("insert"))
		{
			for(JsonNode field : job.sObject.get("fields"))
			{
				String name = field.get("name").asText();
				if(!field.get("nillable").asBoolean() && field.get("createable").asBoolean() && Value(job, row, name).isEmpty())
					throw new OrgError(400, "REQUIRED_FIELD_MISSING", "Required fields are missing: [" + name + "]");
			}
			ObjectNode record = records.addObject();
			record.put("Id", job.sObject.get("keyPrefix").asText() + "5g" + String.format("%013d", sequence.incrementAndGet()));
			Set(job, record, row);
			return record.get("Id").asText();
		}
		String id = Value(job, row, "Id");
		for(int i = 0; i < records.size(); i++)
		{
			if(records.get(i).get("Id").asText().equals(id))
			{
				if(job.operation.equals("delete"))
					records.remove(i);
				else
					Set(job, (ObjectNode) records.get(i), row);
				return id;
			}
		}
		throw new OrgError(400, "INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
	}

	// sets each uploaded column but Id on the record, under the field's own name; an empty value sets nothing
	private static void Set(Job job, ObjectNode record, List<String> row)
	{
		for(int i = 0; i < job.header.size() && i < row.size(); i++)
		{
			String name = SalesforceOrgStub.Field(job.sObject, job.header.get(i)).get("name").asText();
			if(!name.equals("Id") && !row.get(i).isEmpty())
				record.put(name, row.get(i));
		}
	}

	// the row's value in the named column; "" when the header or the row lacks it
	private static String Value(Job job, List<String> row, String name)
	{
		for(int i = 0; i < job.header.size() && i < row.size(); i++)
		{
			if(job.header.get(i).equalsIgnoreCase(name))
				return row.get(i);
		}
		return "";
	}

	private static String Results(Job job, String columns, List<String> lines)
	{
		StringBuilder csv = new StringBuilder(columns);
		for(String column : job.header)
			csv.append(",").append(Quote(column));
		csv.append("\n");
		for(String line : lines)
			csv.append(line).append("\n");
		return csv.toString();
	}

	private static String Csv(String first, String second, List<String> row)
	{
		StringBuilder line = new StringBuilder(Quote(first)).append(",").append(Quote(second));
		for(String value : row)
			line.append(",").append(Quote(value));
		return line.toString();
	}

	private static String Quote(String value)
	{
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	// rows of CSV values; a value may be quoted, with "" for a quote inside; blank lines are skipped
	private static List<List<String>> ParseCsv(String text)
	{
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for(int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if(quoted)
			{
				if(c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"')
					value.append(text.charAt(++i));
				else if(c == '"')
					quoted = false;
				else
					value.append(c);
			}
			else if(c == '"')
				quoted = true;
			else if(c == ',')
			{
				row.add(value.toString());
				value.setLength(0);
			}
			else if(c == '\r' || c == '\n')
			{
				if(!row.isEmpty() || value.length() > 0)
				{
					row.add(value.toString());
					rows.add(row);
				}
				row = new ArrayList<String>();
				value.setLength(0);
			}
			else
				value.append(c);
		}
		if(!row.isEmpty() || value.length() > 0)
		{
			row.add(value.toString());
			rows.add(row);
		}
		return rows;
	}
}

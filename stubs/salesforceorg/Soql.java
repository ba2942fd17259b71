/*
 * Part of the Salesforce org stand-in: a small SOQL reader for its queries. It reads
 * SELECT fields FROM table [WHERE condition [AND condition ...]], where a condition is
 * field = 'value' or field IN (SELECT field FROM table WHERE ...). Keywords, names and values are
 * compared case-insensitively.
 */
package salesforceorg;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import salesforceorg.SalesforceOrgStub.OrgError;
import salesforceorg.SalesforceOrgStub.Table;

/**
 * Tokenizes the query and runs it against the in-memory tables, answering in the REST query shape.
 * ORDER BY, LIMIT and OR give MALFORMED_QUERY here, though Salesforce accepts them.
 */
class Soql
{
	private static final Pattern token = Pattern.compile("'[^']*'|[\\w.]+|\\S");
	private final List<String> tokens = new ArrayList<String>();
	private final Map<String, Table> tables;
	private int at;

	private Soql(String soql, Map<String, Table> tables)
	{
		Matcher matcher = token.matcher(soql);
		while(matcher.find())
			tokens.add(matcher.group());
		this.tables = tables;
	}

	// {"totalSize","done","records"} for the query over the tables, keyed by lower-case name
	static ObjectNode Answer(String soql, Map<String, Table> tables)
	{
		Soql reader = new Soql(soql, tables);
		ArrayNode records = reader.Select();
		if(reader.at < reader.tokens.size())
			throw Malformed(reader.tokens.get(reader.at));
		// Done is always true and no nextRecordsUrl is given, whereas Salesforce returns large
		// results in batches.
		ObjectNode answer = SalesforceOrgStub.mapper.createObjectNode().put("totalSize", records.size()).put("done", true);
		answer.set("records", records);
		return answer;
	}

	private ArrayNode Select()
	{
		Expect("select");
		List<String> fields = new ArrayList<String>();
		do
		{
			fields.add(Next());
		}
		while(Accept(","));
		Expect("from");
		String name = Next();
		Table table = tables.get(name.toLowerCase());
		if(table == null)
			throw new OrgError(400, "INVALID_TYPE", "sObject type '" + name + "' is not supported.");
		fields.replaceAll(table::Field);
		List<Predicate<JsonNode>> conditions = new ArrayList<Predicate<JsonNode>>();
		if(Accept("where"))
		{
			do
			{
				conditions.add(Condition(table));
			}
			while(Accept("and"));
		}

		ArrayNode records = SalesforceOrgStub.mapper.createArrayNode();
		for(JsonNode row : table.rows())
		{
			if(conditions.stream().allMatch(condition -> condition.test(row)))
			{
				ObjectNode record = records.addObject();
				record.putObject("attributes").put("type", table.name());
				for(String field : fields)
					record.set(field, row.get(field));
			}
		}
		return records;
	}

	private Predicate<JsonNode> Condition(Table table)
	{
		String field = table.Field(Next());
		if(Accept("="))
		{
			String value = Next();
			// Only quoted strings are taken, while Salesforce also allows null, numbers and
			// booleans here.
			if(!value.startsWith("'"))
				throw Malformed(value);
			return row -> row.path(field).asText().equalsIgnoreCase(value.substring(1, value.length() - 1));
		}
		Expect("in");
		Expect("(");
		Set<String> values = new HashSet<String>();
		// the first selected field of each row of the inner query, which follows its attributes
		for(JsonNode record : Select())
		{
			Iterator<JsonNode> elements = record.elements();
			elements.next();
			values.add(elements.next().asText().toLowerCase());
		}
		Expect(")");
		return row -> values.contains(row.path(field).asText().toLowerCase());
	}

	private String Next()
	{
		if(at == tokens.size())
			throw Malformed("end of query");
		return tokens.get(at++);
	}

	private boolean Accept(String word)
	{
		if(at < tokens.size() && tokens.get(at).equalsIgnoreCase(word))
		{
			at++;
			return true;
		}
		return false;
	}

	private void Expect(String word)
	{
		if(!Accept(word))
			throw Malformed(at < tokens.size() ? tokens.get(at) : "end of query");
	}

	private static OrgError Malformed(String near)
	{
		return new OrgError(400, "MALFORMED_QUERY", "unexpected token: '" + near + "'");
	}
}

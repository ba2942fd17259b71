package com.valdetro.api.salesforcebulkapi;

import static com.valdetro.api.OrgStandIn.auth;
import static com.valdetro.api.OrgStandIn.endPoint;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdetro.api.salesforcedataextractor.SFJsonDataExtractor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SFBulkApiClientTest
{
	@TempDir
	Path folder;

	private String Load(String csv, String action, String object) throws Exception
	{
		Path file = folder.resolve("data.csv");
		Files.writeString(file, csv, StandardCharsets.UTF_8);
		return SFBulkApiClient.Instance().ExecuteBulkObjectDataOperation(file.toString(), action, object, endPoint, auth);
	}

	@Test
	void rowsAreLoadedInJobsOfAHundredAndFoundByAQuery() throws Exception
	{
		StringBuilder csv = new StringBuilder("FirstName,LastName,Email\r\n");
		for(int i = 1; i <= 101; i++)
			csv.append("Zoë,\"Müller, ").append(i == 100 ? "100\r\nApt 2" : i).append("\",zoe").append(i).append("@example.com\r\n");

		String result = Load(csv.toString(), "insert", "Contact");

		// Splitting on the job marker leaves the text before the first job plus one piece per job,
		// so 3 pieces mean 2 jobs of 100 rows and 1 row. The counts below use the same idea: n
		// matches give n + 1 pieces.
		String[] jobs = result.split("Result of Job '");
		assertEquals(3, jobs.length);
		// a line for each inserted row, with its new Contact Id
		assertEquals(100, jobs[1].split("\n\"003").length - 1);
		assertEquals(1, jobs[2].split("\n\"003").length - 1);
		assertTrue(jobs[1].contains("\"sf__Id\",\"sf__Created\",\"FirstName\",\"LastName\",\"Email\""));
		// a quoted line break stays in its row's job
		assertTrue(jobs[1].contains("\"Müller, 100\r\nApt 2\",\"zoe100@example.com\""));
		assertTrue(jobs[2].contains("\"true\",\"Zoë\",\"Müller, 101\",\"zoe101@example.com\""));
		// No "null" text may appear where a missing value was joined in.
		assertFalse(result.contains("null"));

		String answer = SFJsonDataExtractor.Instance().ExecuteSOQLQuery(endPoint, auth, "SELECT Id, LastName FROM Contact WHERE FirstName = 'Zoë'");
		assertEquals(101, new ObjectMapper().readTree(answer).get("totalSize").asInt());
	}

	@Test
	void aJobWithAnUnknownColumnFailsAndReportsItsRows() throws Exception
	{
		// The test relies on Shoe_Size__c not being a Contact field, so the whole job fails and
		// both rows come back with the error.
		String result = Load("LastName,Shoe_Size__c\r\nSmith,42\r\nJones,44\r\n", "insert", "Contact");

		assertTrue(result.contains("\"sf__Id\",\"sf__Error\",\"LastName\",\"Shoe_Size__c\""));
		assertTrue(result.contains("INVALID_FIELD"));
		assertTrue(result.contains("\"Smith\",\"42\"") && result.contains("\"Jones\",\"44\""));
		assertFalse(result.contains("null"));
	}

	@Test
	void rowsRejectedInACompletedJobAreReported() throws Exception
	{
		String result = Load("FirstName,LastName\r\nAnn,Smith\r\nBob,\r\n", "insert", "Contact");

		assertTrue(result.contains("\"true\",\"Ann\",\"Smith\""));
		// Bob's empty LastName fails his row only; Ann's row in the same job still succeeds.
		assertTrue(result.contains("\"REQUIRED_FIELD_MISSING:Required fields are missing: [LastName]\",\"Bob\",\"\""));
	}

	@Test
	void aHeaderOnlyFileGivesNothing() throws Exception
	{
		// A header with no rows yields an empty result.
		assertEquals("", Load("LastName\r\n", "insert", "Contact"));
	}
}

package com.valdetro.api.salesforcedataextractor;

import static com.valdetro.api.OrgStandIn.auth;
import static com.valdetro.api.OrgStandIn.endPoint;
import static com.valdetro.api.OrgStandIn.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;

class SFJsonDataExtractorTest
{
	private final SFJsonDataExtractor extractor = SFJsonDataExtractor.Instance();

	@Test
	void organizationId() throws Exception
	{
		assertEquals("00D5g000004XyZaEAK", extractor.GetOrganizationID(endPoint, auth));
	}

	@Test
	void sObjectsLabelledMyApp2() throws Exception
	{
		assertEquals(List.of("My_App_2__c"), extractor.GetSObjectLabel(endPoint, auth));
	}

	@Test
	void labelOfAFieldOnTheEditLayouts() throws Exception
	{
		// the layout item's label, then the field's own label
		assertEquals(List.of("Account Phone", "Account Phone"), extractor.GetLabelUsingApiName(endPoint, "Account", "Phone", auth));
	}

	@Test
	void labelOfAFieldOnARecordTypesEditLayout() throws Exception
	{
		// With a record type name, only that record type's edit layout is searched.
		assertEquals(List.of("Industry", "Industry"), extractor.GetLabelUsingApiName(endPoint, "Account", "Industry", "Partner Account", auth));
		// Phone is on the default layout only
		assertEquals(List.of(), extractor.GetLabelUsingApiName(endPoint, "Account", "Phone", "Partner Account", auth));
	}

	@Test
	void aWrongLoginThrowsWithTheServersAnswer()
	{
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> extractor.GetSalesforceAppToken(stub.Url(), "standin-client-id", "standin-client-secret", "admin@standin.example", "wrong"));
		// The exception message carries the error body of the failed token request.
		assertTrue(e.getMessage().contains("invalid_grant"));
	}

	@Test
	void visualforceOverrides() throws Exception
	{
		assertTrue(extractor.ValidateVisualForcePage(endPoint, "Account", auth));
		// an override with no url, and none at all
		assertFalse(extractor.ValidateVisualForcePage(endPoint, "My_App_2__c", auth));
		assertFalse(extractor.ValidateVisualForcePage(endPoint, "Contact", auth));
	}

	@Test
	void labelOfAnApexElement() throws Exception
	{
		// A literal label attribute is returned as written.
		assertEquals(List.of("Billing Phone"), extractor.GetLabelUsingApexElement(endPoint, "<apex:inputField label=\"Billing Phone\" value=\"{!Account.Phone}\"/>", auth));
		// A {!$Label.X} expression resolves to the custom label's text, and the '&' shows that the
		// XML escaping of the Metadata reply is undone.
		assertEquals(List.of("Hello & welcome"), extractor.GetLabelUsingApexElement(endPoint, "<apex:outputText label=\"{!$Label.Greeting}\"/>", auth));
		// With no label attribute, the field named in the value expression gives its layout label
		// and field label, as GetLabelUsingApiName does.
		assertEquals(List.of("Account Name", "Account Name"), extractor.GetLabelUsingApexElement(endPoint, "<apex:inputField value=\"{!Account.Name}\"/>", auth));
		// Markup with neither a label nor a value gives an empty list.
		assertEquals(List.of(), extractor.GetLabelUsingApexElement(endPoint, "<apex:outputText/>", auth));
	}

	@Test
	void labelOfAnAuraElement() throws Exception
	{
		// parsedLabel takes precedence over label.
		assertEquals(List.of("Parsed"), extractor.GetLabelUsingAuraElement(endPoint, "<lightning:input parsedLabel=\"Parsed\" label=\"Plain\"/>", auth));
		assertEquals(List.of("Account details"), extractor.GetLabelUsingAuraElement(endPoint, "<lightning:input label=\"{!$Label.Account_Title}\"/>", auth));
		// A label bound to a component attribute rather than to $Label gives nothing.
		assertEquals(List.of(), extractor.GetLabelUsingAuraElement(endPoint, "<lightning:input label=\"{!v.title}\"/>", auth));
	}

	@Test
	void customLabelText() throws Exception
	{
		assertEquals("Account details", extractor.GetCustomLabelName(endPoint, "Account_Title", auth));
		// An unknown label gives "" rather than an exception.
		assertEquals("", extractor.GetCustomLabelName(endPoint, "No_Such_Label", auth));
	}

	@Test
	void entityDefinitionIdRecordPageAndComponentSource() throws Exception
	{
		String durableId = extractor.GetSObjectEntityDefinitionId(endPoint, auth, "My_App_2__c");
		assertEquals("01I5g000000MyApAAA", durableId);

		// The record page comes back as JSON text.
		JsonNode page = new ObjectMapper().readTree(extractor.GetFlexiPageRegion(endPoint, auth, "Account"));
		assertEquals("Account Record Page", page.get("masterLabel").asText());

		String source = extractor.GetComponentPageSource(endPoint, auth, "accountSummary");
		assertTrue(source.startsWith("<aura:component><lightning:input"));
	}

	@Test
	void soqlQuery() throws Exception
	{
		JsonNode answer = new ObjectMapper().readTree(extractor.ExecuteSOQLQuery(endPoint, auth, "SELECT Id, Name FROM Account WHERE Industry = 'energy'"));
		assertEquals(1, answer.get("totalSize").asInt());
		assertEquals("Acme", answer.get("records").get(0).get("Name").asText());
		// a "+" (like "&" or "#") is part of the query, not of the URL
		answer = new ObjectMapper().readTree(extractor.ExecuteSOQLQuery(endPoint, auth, "SELECT Id FROM Account WHERE CreatedDate = '2026-01-05T10:00:00.000+0000'"));
		// The record is found only if the '+' reaches the server as %2B; sent raw, it would be
		// read as a space.
		assertEquals("0015g00000AcMeAAA1", answer.get("records").get(0).get("Id").asText());
	}

	@Test
	void attributeOfTheRootElement()
	{
		// Only the root element's attribute is read, so the inner label is ignored.
		assertEquals("Title", SFJsonDataExtractor.getAttributeValueFromXML("<lightning:card label=\"Title\"><x label=\"inner\"/></lightning:card>", "label"));
		assertEquals("", SFJsonDataExtractor.getAttributeValueFromXML("<lightning:card/>", "label"));
		// Cut-off markup gives "" rather than an exception, just as a missing attribute does.
		assertEquals("", SFJsonDataExtractor.getAttributeValueFromXML("<lightning:card label=", "label"));
	}
}

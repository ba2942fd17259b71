package com.valdetro.api.salesforceobjectdata;

import static com.valdetro.api.OrgStandIn.auth;
import static com.valdetro.api.OrgStandIn.endPoint;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.List;

import org.junit.jupiter.api.Test;

class SalesforceSObjectDataExtractorTest
{
	@Test
	void layoutItemModelsAreTheEditableFieldsOfEveryDetailLayout() throws Exception
	{
		ArrayList<SalesforceSObjectLayoutItemModel> models = SalesforceSObjectDataExtractor.Instance().getSObjectLayoutItemModels(endPoint, auth, "Account");

		// the default layout's Name, Phone and Industry, then the Partner Account layout's Name and
		// Industry; the read-only CreatedDate is dropped
		assertEquals(List.of("Name", "Phone", "Industry", "Name", "Industry"), models.stream().map(model -> model.metaProperties.apiName).toList());
		SalesforceSObjectLayoutItemModel name = models.get(0);
		assertEquals("Accounts", name.tab);
		// Built from the sObject name and the field's label, not from its API name.
		assertEquals("Account.Account Name", name.fieldIdLogicalName);
		assertEquals("string", name.fieldType);
		// mandatory holds the text "true" or "false", not a boolean.
		assertEquals("true", name.mandatory);
		assertEquals("false", models.get(1).mandatory);
	}

	@Test
	void anUnknownSObjectThrows()
	{
		// An sObject the org does not know raises InputMismatchException.
		assertThrows(InputMismatchException.class, () -> SalesforceSObjectDataExtractor.Instance().getSObjectLayoutItemModels(endPoint, auth, "Nothing__c"));
	}

	@Test
	void everySObjectOfTheOrgGetsADictionary() throws Exception
	{
		ArrayList<ApplicationDataDictionary> dictionaries = SalesforceSObjectDataExtractor.Instance().getAllSObjectLayoutItemModels(endPoint, auth);

		// There is one dictionary per sObject, in the order the org lists them, and the form of
		// each dictionary's first item names its sObject.
		assertEquals(List.of("Account", "Contact", "My_App_2__c"), dictionaries.stream().map(dictionary -> dictionary.sObjectLayoutItems.get(0).form).toList());
		assertEquals(List.of("FirstName", "LastName", "Email", "AccountId"), dictionaries.get(1).sObjectLayoutItems.stream().map(model -> model.metaProperties.apiName).toList());
	}

	@Test
	void applicationDictionariesHoldTheModelsAsPrettyJson() throws Exception
	{
		// The models are built by hand, so no org call is needed.
		ArrayList<SalesforceSObjectLayoutItemModel> models = new ArrayList<SalesforceSObjectLayoutItemModel>();
		for(String apiName : List.of("Name", "Phone"))
		{
			SalesforceSObjectLayoutItemModel model = new SalesforceSObjectLayoutItemModel();
			model.form = "Account";
			model.metaProperties.apiName = apiName;
			models.add(model);
		}

		String json = SalesforceSObjectDataExtractor.Instance().getApplicationDictionaries(models);

		JsonNode dictionaries = new ObjectMapper().readTree(json).get("ApplicationDictionaries");
		assertEquals(2, dictionaries.size());
		// Keys are written capitalised: Form, MetaProperties and ApiName.
		assertEquals("Account", dictionaries.get(0).get("Form").asText());
		assertEquals("Phone", dictionaries.get(1).get("MetaProperties").get("ApiName").asText());
		// A line break shows that the JSON is indented.
		assertEquals(true, json.contains("\n"));
	}
}

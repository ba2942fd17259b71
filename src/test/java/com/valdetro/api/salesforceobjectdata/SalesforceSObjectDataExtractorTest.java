package com.valdetro.api.salesforceobjectdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SalesforceSObjectDataExtractorTest
{
	@Test
	void applicationDictionariesHoldTheModelsAsPrettyJson() throws Exception
	{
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
		assertEquals("Account", dictionaries.get(0).get("Form").asText());
		assertEquals("Phone", dictionaries.get(1).get("MetaProperties").get("ApiName").asText());
		assertEquals(true, json.contains("\n"));
	}
}

/*
 * Wraps a list of layout item models so Jackson writes them under the ApplicationDictionaries key.
 */
package com.valdetro.api.salesforceobjectdata;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

public class ApplicationDataDictionary {
	@JsonProperty("ApplicationDictionaries")
	public ArrayList<SalesforceSObjectLayoutItemModel> sObjectLayoutItems = new ArrayList<SalesforceSObjectLayoutItemModel>();
}

/*
 * Describes one editable field from an sObject's detail layout: the form and tab it belongs to,
 * its logical name, type and required flag, plus nested meta properties. Jackson writes each field
 * under its annotated name, including names that contain spaces.
 */
package com.valdetro.api.salesforceobjectdata;

import com.fasterxml.jackson.annotation.JsonProperty;

public class SalesforceSObjectLayoutItemModel {
	@JsonProperty("Form")
	public String form;
	
	@JsonProperty("Tab")
	public String tab;
	
	@JsonProperty("Form Type")
	public String formtype;
	
	@JsonProperty("Field ID")
	public String fieldID;
	
	@JsonProperty("FieldID_LogicalName")
	public String fieldIdLogicalName;
	
	@JsonProperty("Action")
	public String action;
	
	@JsonProperty("Field type")
	public String fieldType;
	
	@JsonProperty("Mandatory")
	public String mandatory;
	
	@JsonProperty("Sample Test data")
	public String sampleTestData;
	
	@JsonProperty("MetaProperties")
	public LayoutItemMetaProperty metaProperties = new LayoutItemMetaProperty();
}

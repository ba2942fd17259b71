/*
 * Holds a field's source sObject name, labels, API name and data type, which Jackson writes under
 * the capitalized property names shown.
 */
package com.valdetro.api.salesforceobjectdata;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LayoutItemMetaProperty {
	@JsonProperty("S_CObject")
	public String s_cObject;
	@JsonProperty("Label")
	public String label;
	@JsonProperty("Detail_Label")
	public String detailLabel;
	@JsonProperty("ApiName")
	public String apiName;
	@JsonProperty("DataType")
	public String dataType;
}

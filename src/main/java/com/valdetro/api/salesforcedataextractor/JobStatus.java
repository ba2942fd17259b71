package com.valdetro.api.salesforcedataextractor;

/**
 * One ingest job. Only the results field that matches its final State is set.
 */
public class JobStatus {
	
	public String Job_Id;
	public String State;	
	public String SuccessResults = "";
	public String FailedResults = "";

}

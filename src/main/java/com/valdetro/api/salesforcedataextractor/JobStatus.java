package com.valdetro.api.salesforcedataextractor;

/**
 * One ingest job. SuccessResults is set when it is JobComplete, FailedResults when it is
 * JobComplete or Failed.
 */
public class JobStatus {
	
	public String Job_Id;
	public String State;	
	public String SuccessResults = "";
	public String FailedResults = "";

}

/*
 * Uploads a CSV file through the Salesforce Bulk API ingest endpoints by cutting it into
 * header-prefixed chunks and creating one job per chunk. Each chunk's job is created, sent its
 * data and marked UploadComplete. The caller then polls every job until it reaches a final state
 * and gets one string that joins each job's success and failure results. The single shared
 * instance holds the job list: CreateJobAndSendBatch adds to it, UpdateJob refreshes each entry,
 * and GetResultOfAllJobs reads it and then empties it.
 */
package com.valdetro.api.salesforcebulkapi;

import com.valdetro.api.authentication.IAuthentication;
import com.valdetro.api.jsondataextractor.JsonDataExtractor;
import com.valdetro.api.restapi.RequestParameter;
import com.valdetro.api.restapi.RestApiClient;
import com.valdetro.api.salesforcedataextractor.JobStatus;
import com.valdetro.api.utility.RequestParameterType;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class SFBulkApiClient {

	/**
	 * Created eagerly once; Instance hands out this same object to every caller.
	 */
	private static SFBulkApiClient _bulkApiClient = new SFBulkApiClient();
	/**
	 * Jobs whose data upload reached UploadComplete, kept from creation until GetResultOfAllJobs
	 * clears them.
	 */
	private ArrayList<JobStatus> _jobs = new ArrayList<JobStatus>();

	private SFBulkApiClient() {

	}

	public static SFBulkApiClient Instance() {

		return _bulkApiClient;

	}

	/**
	 * endPoint is the base URL put in front of every ingest path, and action and object go into
	 * each job's definition. A file with no lines, or with only a header, creates no job and
	 * returns an empty string.
	 */
	public String ExecuteBulkObjectDataOperation(String filePath, String action, String object, String endPoint,
			IAuthentication auth) throws IOException, KeyManagementException, NoSuchAlgorithmException,
			KeyStoreException, InterruptedException {

		// Counts physical lines, not records, so a quoted value that spans lines counts more than
		// once.
		int MAX_ROWS_COUNT = 100;

		Path path = Paths.get(filePath);
		try (BufferedReader br = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {

			String header = br.readLine();
			// total holds the header plus the current chunk's lines joined by CRLF, which matches
			// the lineEnding that CreateJob declares.
			String total = header;
			int count = 0;

			// Rows are sent in batches of MAX_ROWS_COUNT, each batch prefixed with the CSV header
			if (header != null) {

				String line = br.readLine();

				while (line != null) {

					// The flush happens before the next line is appended, so each batch holds
					// MAX_ROWS_COUNT lines; 250 rows give jobs of 100, 100 and 50. It waits while the
					// quotes are unbalanced, so that a quoted value's line breaks stay in one batch.
					if (count >= MAX_ROWS_COUNT && total.chars().filter(c -> c == '"').count() % 2 == 0) {
					
						CreateJobAndSendBatch(action, object, endPoint, auth, total);			
						total = header;
						count = 0;
					
					}

					count++;
					total += "\r\n" + line;

					line = br.readLine();

					// After the last line is read, the remainder is sent whatever its quote
					// balance.
					if (line == null && count > 0) {
						CreateJobAndSendBatch(action, object, endPoint, auth, total);
					}
				}
			}
		}

		return GetResultOfAllJobs(endPoint, auth);
	}

	private String GetResultOfAllJobs(String endPoint, IAuthentication auth) throws InterruptedException, KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException {
		
		// Polls every three seconds until each tracked job is JobComplete, Failed or Aborted; any
		// other state, including an empty one, keeps it waiting. With no tracked jobs it returns
		// an empty string at once.
		while(true) {
			
			// States are fetched before every check, so a job that has already finished ends the
			// loop without a sleep.
			UpdateJob(endPoint, auth);
            boolean allJobComplete = true;

            for (JobStatus status : _jobs) {

                if (status.State.equals("JobComplete") || status.State.equals("Failed") || status.State.equals("Aborted")) {
                	allJobComplete = true;
                }
                else {              	
                	allJobComplete = false;
                	break;
                }
            }

            if (allJobComplete) {
            	break;
                
            }

            Thread.sleep(3000);
            
         }
		
		String result = "";
		// Each block gives the job id, then the success text, then the failure text with no
		// separator between them. A job that failed without completing contributes only its
		// failure text.
		for (JobStatus status : _jobs) {
			 result += "Result of Job '" + status.Job_Id + "' " + "\r\n" +  status.SuccessResults + status.FailedResults + "\r\n \r\n";          		
        }
		
		// Emptied so that the next file's results do not include these jobs.
		_jobs.clear();
		
		return result;
	}

	/**
	 * A chunk is tracked only when creation returns an id and the upload reports UploadComplete.
	 * Otherwise its rows appear in no result.
	 */
	private void CreateJobAndSendBatch(String action, String object, String endPoint, IAuthentication auth, String data) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, ClientProtocolException, IOException {

		String jobId = CreateJob(action, object, endPoint, auth);
		
		if(jobId != null) {

			String state = SendBatch(jobId, data, endPoint, auth);
			if (state != null && state.equals("UploadComplete")) {
			
				JobStatus job = new JobStatus();
				job.Job_Id = jobId;
				job.State = state;
	
				_jobs.add(job);
			}
		}
	}

	/**
	 * Uses two requests: a PUT of the CSV data, where an empty response counts as accepted, then a
	 * PATCH that sets the job's state to UploadComplete. Returns the state from the PATCH reply,
	 * or null when the PUT response had content, which is printed.
	 */
	private String SendBatch(String jobID, String data, String endPoint, IAuthentication auth) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, ClientProtocolException, IOException {

		String urlTemplate = "%s/services/data/v43.0/jobs/ingest/" + jobID + "/batches";
		String url = String.format(urlTemplate, endPoint);

		RestApiClient client = new RestApiClient(auth);

		client.AddParameter(new RequestParameter("Content-Type", "text/csv", RequestParameterType.RequestHeader));
		client.AddParameter(new RequestParameter("", data, RequestParameterType.RequestBody));

		String content = client.Put(url);
		
		if(content == null || content.isEmpty()) {
			
			urlTemplate = "%s/services/data/v43.0/jobs/ingest/" + jobID;
			url = String.format(urlTemplate, endPoint);
	
			client.ClearParameters();
	
			String jsonData = "{\r\n" + 
					"  \"state\" : \"UploadComplete\"\r\n" + 
					"}";
			client.AddParameter(new RequestParameter("Content-Type", "application/json", RequestParameterType.RequestHeader));
			client.AddParameter(new RequestParameter("", jsonData, RequestParameterType.RequestBody));
	
			String jsonJobData = client.Patch(url);
			ArrayList<String> allComponents = JsonDataExtractor.GetDataUsingJsonPath(jsonJobData, "$.state");
			
			for (String component : allComponents) {
				
				// Only the first match is used, with its surrounding quotes stripped, so
				// "\"UploadComplete\"" becomes UploadComplete. An empty match list falls through
				// to return null.
				return component.replaceAll("^\"|\"$", "");
			}
		}
		else {
			System.out.println("Send Job Response Content : " + content);
		}

		return null;

	}

	/**
	 * POSTs the job definition and returns the new job's id without quotes, or null after printing
	 * the response when it holds no id.
	 */
	private String CreateJob(String action, String object, String endPoint, IAuthentication auth) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, ClientProtocolException, IOException {

		String urlTemplate = "%s/services/data/v43.0/jobs/ingest";
		String url = String.format(urlTemplate, endPoint);

		RestApiClient client = new RestApiClient(auth);

		// action and object are inserted into the JSON as given, and contentType CSV tells the
		// service how to read the PUT body.
		String jsonData = "{\r\n" + 
				" \"operation\" : \"" + action + "\",\r\n" + 
				" \"object\" : \"" + object + "\",\r\n" + 
				" \"contentType\" : \"CSV\",\r\n" + 
				" \"lineEnding\" : \"CRLF\"\r\n" + 
				"}";

		client.AddParameter(new RequestParameter("Content-Type", "application/json", RequestParameterType.RequestHeader));
		client.AddParameter(new RequestParameter("", jsonData, RequestParameterType.RequestBody));

		String jsonJobData = client.Post(url);
		ArrayList<String> allComponents = JsonDataExtractor.GetDataUsingJsonPath(jsonJobData, "$.id");
		
		for (String component : allComponents) {
			return component.replaceAll("^\"|\"$", "");
		}
		
		System.out.println("Create Job Response content : " + jsonJobData);

		return null;
	}
	
	/**
	 * Issues one GET per tracked job for its state, and up to two more for the result sets once
	 * the job has finished. Result text is replaced on every poll, not appended.
	 */
	private void UpdateJob(String endPoint, IAuthentication auth) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, IOException {
		
		for (JobStatus status : _jobs) {
		    
        	String urlTemplate = "%s/services/data/v43.0/jobs/ingest/" + status.Job_Id;
    		String url = String.format(urlTemplate, endPoint);
    		
    		RestApiClient client = new RestApiClient(auth);
    		
    		String jsonJobData = client.Get(url);
    		ArrayList<String> allComponents = JsonDataExtractor.GetDataUsingJsonPath(jsonJobData, "$.state");
    		
    		// Stays empty when the response holds no state field, and an empty state keeps the
    		// polling loop waiting.
    		String state = "";
			
    		for (String component : allComponents) {
				state = component.replaceAll("^\"|\"$", "");
				break;
            }
    		
    		status.State = state;
    		
    		if(state.equals("JobComplete")) {
    			
    			urlTemplate = "%s/services/data/v43.0/jobs/ingest/" + status.Job_Id + "/successfulResults";
        		url = String.format(urlTemplate, endPoint);
        		
        		client.ClearParameters();
        		
        		jsonJobData = client.Get(url);
        		status.SuccessResults = jsonJobData;
    			
    		}
    		// A completed job can still have rows that were rejected.
    		if (state.equals("JobComplete") || state.equals("Failed")) {
    			
    			urlTemplate = "%s/services/data/v43.0/jobs/ingest/" + status.Job_Id + "/failedResults";
        		url = String.format(urlTemplate, endPoint);
        		
        		client.ClearParameters();
        		
        		jsonJobData = client.Get(url);
        		status.FailedResults = jsonJobData;
    		
    		}
			
        }
		
	}
}

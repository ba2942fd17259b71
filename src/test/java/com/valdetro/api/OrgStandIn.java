package com.valdetro.api;

import com.valdetro.api.authentication.IAuthentication;
import com.valdetro.api.salesforcedataextractor.SFJsonDataExtractor;

import java.util.ArrayList;

import salesforceorg.SalesforceOrgStub;

/**
 * one org stand-in for all the tests of a run (the library caches by name, not by endpoint), and a
 * login to it through GetSalesforceAppToken.
 */
public class OrgStandIn
{
	public static final SalesforceOrgStub stub;
	public static final String endPoint;
	public static final IAuthentication auth;

	static
	{
		try
		{
			stub = new SalesforceOrgStub(0, "stubs/org.json");
			ArrayList<String> login = SFJsonDataExtractor.Instance().GetSalesforceAppToken(stub.Url() + "/services/oauth2/token", "standin-client-id",
					"standin-client-secret", "admin@standin.example", "standin-password");
			endPoint = login.get(0);
			String token = login.get(1);
			auth = () -> token;
		}
		catch (Exception e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}
}

import com.valdetro.api.authentication.IAuthentication;
import com.valdetro.api.salesforcedataextractor.SFJsonDataExtractor;
import com.valdetro.api.salesforceobjectdata.SalesforceSObjectDataExtractor;

import java.util.ArrayList;

/**
 * a caller of the library: logs in, then prints the org id, the Account layout items as
 * ApplicationDictionaries JSON, the label of Account's Name field and the rows of a SOQL query.
 * Arguments: login URL, client id, client secret, username, password, SOQL query.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		ArrayList<String> login = SFJsonDataExtractor.Instance().GetSalesforceAppToken(args[0], args[1], args[2], args[3], args[4]);
		String endPoint = login.get(0);
		String token = login.get(1);
		IAuthentication auth = () -> token;

		System.out.println("Organization ID: " + SFJsonDataExtractor.Instance().GetOrganizationID(endPoint, auth));
		SalesforceSObjectDataExtractor sObjects = SalesforceSObjectDataExtractor.Instance();
		System.out.println("Account layout items: " + sObjects.getApplicationDictionaries(sObjects.getSObjectLayoutItemModels(endPoint, auth, "Account")));
		System.out.println("Label of Account.Name: " + SFJsonDataExtractor.Instance().GetLabelUsingApiName(endPoint, "Account", "Name", auth));
		System.out.println("Query rows: " + SFJsonDataExtractor.Instance().ExecuteSOQLQuery(endPoint, auth, args[5]));
	}
}

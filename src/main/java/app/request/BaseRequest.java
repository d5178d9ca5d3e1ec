/*
 * Base for one server call. A subclass builds the HTTP request, and RequestTask passes the
 * response body to parseResponse, which by default ignores the operation list and calls parse.
 */
package app.request;

import android.content.ContentProviderOperation;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpUriRequest;

import response.Result;

public abstract class BaseRequest {
	
	protected abstract HttpUriRequest createRequest();
	
	protected abstract Result parse(InputStream input) throws Exception;
	
	protected Result parseResponse(InputStream input, ArrayList<ContentProviderOperation> operations) throws Exception {
		return parse(input);
	}
	
}

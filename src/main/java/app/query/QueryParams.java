/*
 * Holds the five arguments of a content resolver query, so QueryTask can receive them as a single
 * AsyncTask parameter.
 */
package app.query;

import android.net.Uri;

public class QueryParams {
	public QueryParams(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
		this.uri = uri;
		this.projection = projection;
		this.selection = selection;
		this.selectionArgs = selectionArgs; 
		this.sortOrder = sortOrder;
	}
	
	public Uri uri;
	public String[] projection;
	public String selection;
	public String[] selectionArgs;
	public String sortOrder;	
}

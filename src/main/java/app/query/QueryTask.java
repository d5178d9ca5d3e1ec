/*
 * Runs one content resolver query off the UI thread and hands the cursor to the callback on the UI
 * thread, tagged with the request type it was started for.
 */
package app.query;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

class QueryTask extends AsyncTask<QueryParams, Void, Cursor> {

	private final Context context;
	private final RequestType requestType;
	private final QueryRunner.QueryCallback callback;


	/**
	 * Constructs the fetch task, which must eventually call
	 * {@link QueryRunner.QueryCallback#onQueryResult(Cursor cursor, RequestType requestType)} to deliver
	 * cursor.
	 */
	public QueryTask(Context context, RequestType requestType, QueryRunner.QueryCallback callback) {
		this.context = context;
		this.requestType = requestType;
		this.callback = callback;
	}

	@Override
	protected Cursor doInBackground(QueryParams... params) {
		QueryParams qp = params[0];

		// Without a context no query runs, and the callback still receives null.
		if (context != null) {
			return context.getContentResolver().query(qp.uri, qp.projection, qp.selection, qp.selectionArgs, qp.sortOrder);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Cursor cursor) {
		deliverResult(cursor);

	}
	
	protected void deliverResult(Cursor result) {

		if (result != null) {
			// On an empty cursor, moveToFirst returns false and the cursor is still delivered, so
			// callbacks cannot assume a current row.
			result.moveToFirst();	
		}

		callback.onQueryResult(result, requestType);
	}

}

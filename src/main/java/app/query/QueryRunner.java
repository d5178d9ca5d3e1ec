package app.query;

import android.content.Context;
import android.database.Cursor;

import app.request.BaseRequest;
import app.request.RequestTask;
import response.Result;

public abstract class QueryRunner {

	/**
	 * Both methods run on the main thread: createParams before the task starts, onQueryResult
	 * after it ends.
	 */
	public interface QueryCallback {

		/**
		 * Invoked with the queried cursor, moved to its first row, or null.
		 */
		void onQueryResult(Cursor cursor, RequestType requestType);

		/**
		 * Create the parameters required for this request. Subclasses are responsible for
		 * creating the actual query.
		 * 
		 * @return A query, or null to indicate there is no data to query.
		 */
		QueryParams createParams(RequestType requestType);
	}

	/**
	 * Listener interface passed to request() method
	 */

	public interface ResponseListener {
		void onResponse(int code, Result result);
	}

	/**
	 * Starts new QueryTask and performs query.
	 */
	public static void query(Context context, RequestType requestType, QueryCallback callback) {

		QueryTask task = new QueryTask(context, requestType, callback);
		// Params are built on the caller's thread before anything runs in the background.
		QueryParams params = callback.createParams(requestType);

		// When createParams returns null no task runs and onQueryResult is never called.
		if (params != null) {
			task.execute(params);
		}

	}

	/**
	 * Starts new HTTP request to the server
	 */

	public static void request(BaseRequest request, QueryRunner.ResponseListener listener) {

		RequestTask task = new RequestTask(request, listener);

		task.execute();
	}

}

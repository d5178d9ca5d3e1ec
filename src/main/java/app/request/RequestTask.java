/*
 * Performs one BaseRequest over HTTP on a background thread and reports each stage to a listener
 * as a ResultCode number. doInBackground builds the client and sends the request. On status 200 it
 * lets the request parse the body and fill a list of provider operations, which is applied as one
 * batch. Progress codes are posted with publishProgress and forwarded on the UI thread by
 * dispatchProgress, together with the parsed Result held in response. A successful run reports 0,
 * 1, 2, 3, 4 and then 10.
 */
package app.request;

import android.content.ContentProviderOperation;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;

import app.query.QueryRunner;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import response.Result;
import ru.mivono.control.application.MivonoApplication;
import ru.mivono.control.provider.MivonoContract;

public final class RequestTask extends AsyncTask<Void, Integer, Void> {

	private final BaseRequest baseRequest;
	private final QueryRunner.ResponseListener listener;
	/**
	 * Written on the background thread once parsing returns, and read on the UI thread when later
	 * codes are dispatched. Stays null after any failure.
	 */
	private Result response;

	public RequestTask(BaseRequest request, QueryRunner.ResponseListener listener) {
		baseRequest = request;
		this.listener = listener;
		response = null;
	}

	protected Void performRequest(Void... params) {

		try {

			BasicHttpParams httpParams = new BasicHttpParams();

			// Connecting and waiting for data each give up after 5000 ms, which shows up as
			// ERROR_BASE from the catch below.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);

			String userAgent = "CarTracker (Android)";
			// Any failure to read package info keeps the fixed user agent string.
			try {
				PackageInfo info = MivonoApplication.getAppContext().getPackageManager().getPackageInfo(MivonoApplication.getAppContext().getPackageName(), 0);
				userAgent = info.packageName + "@" + info.versionName + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
			} catch (Throwable ignored) {
			}

			DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
			httpClient.getParams().setParameter("http.useragent", userAgent);

			HttpUriRequest request = baseRequest.createRequest();

			publishProgress(ResultCode.HTTP_REQUEST_START.getCode());
			HttpResponse httpResponse = httpClient.execute(request);
			publishProgress(ResultCode.HTTP_REQUEST_FINISH.getCode());

			ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

			/*
			 * Check HTTP response
			 */

			if (httpResponse != null) {

				int status = httpResponse.getStatusLine().getStatusCode();

				switch (status) {
				case 200:
					/*
					 * Everything is fine, parse response
					 */

					publishProgress(ResultCode.RESPOONCE_PARSE_START.getCode());

					this.response = baseRequest.parseResponse(httpResponse.getEntity().getContent(), operations);

					publishProgress(this.response == null ? ResultCode.ERROR_PARSING.getCode() : ResultCode.RESPOONCE_PARSE_FINISH.getCode());

					/*
					 * Apply the operations only if the response has a Date header
					 */
					Header[] headers = httpResponse.getHeaders("Date");

					// Both a Date header and at least one queued operation are needed. If
					// applyBatch throws, the catch reports ERROR_BASE after RESPOONCE_PARSE_FINISH
					// was already sent.
					if (headers != null && headers.length > 0 && !operations.isEmpty()) {

						MivonoApplication.getAppContext().getContentResolver().applyBatch(MivonoContract.AUTHORITY, operations);


					}
					break;
				// A 400 status is reported as authentication required; any status other than 200
				// or 400 counts as a network error.
				case 400:
					publishProgress(ResultCode.ERROR_AUTH_REQUIRED.getCode());
					break;
				default:
					publishProgress(ResultCode.ERROR_NETWORK.getCode());
					break;
				}

			} else {
				publishProgress(ResultCode.ERROR_NETWORK.getCode());
			}

		} catch (Exception e) {
			publishProgress(ResultCode.ERROR_BASE.getCode());
			e.printStackTrace();
		}

		return null;
	}

	protected void finish(Void ignored) {
		publishProgress(ResultCode.FINISHED.getCode());
	}

	protected void dispatchProgress(Integer... resultValues) {

		int progress = resultValues[0].intValue();

		if (listener != null) {

			try {
				// FINISHED is passed on only with a parsed result, so a failed run ends after its
				// error code. Every other code goes out even while response is still null.
				if (progress != ResultCode.FINISHED.getCode()) {
					listener.onResponse(progress, response);
				} else if (response != null) {
					listener.onResponse(progress, response);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		return performRequest(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		finish(result);
	}

	@Override
	protected void onPreExecute() {
		publishProgress(ResultCode.RUNNING.getCode());
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		dispatchProgress(progress);
	}

}

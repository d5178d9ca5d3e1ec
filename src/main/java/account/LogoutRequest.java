/*
 * Ends the stored session on the server with a GET carrying only the session id, and reads the
 * error code from the XML reply. parseResponse returns LogoutParser's result directly and adds no
 * operations, so RequestTask applies no database batch. A null result from an unreadable reply is
 * reported as ERROR_PARSING.
 */
package account;

import android.content.ContentProviderOperation;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.xml.sax.helpers.DefaultHandler;

import app.request.BaseRequest;
import store.AccountStore;
import response.Result;

public class LogoutRequest extends BaseRequest {

	@Override
	protected HttpUriRequest createRequest() {
		// Unlike the command requests, no device IMEI is sent. The random dummy keeps each URL
		// distinct.
		final String url = String.format("https://my.tracking.example/bf/logout.aspx?" +
				"locale=ru_RU&dummy=%1$s&sessionid=%2$s", Math.random(), AccountStore.getSessionId());

		return new HttpGet(url);
	}

	@Override
	protected Result parse(InputStream is) throws Exception {
		
		// Always throws; RequestTask reaches this class only through parseResponse.
		throw new Exception();
	}
	
	@Override
	public Result parseResponse(InputStream is, ArrayList<ContentProviderOperation> operations) {
		return new LogoutParser().parse(is);
	}
	
	class LogoutParser extends DefaultHandler {

		private Result result = new Result();

		Result getResult() {
			return result;
		}

		/**
		 * Only errorcode is read, so the result never carries a message. A parsing exception is
		 * printed and gives null.
		 */
		public Result parse(InputStream is) {
			try {
				RootElement root = new RootElement("root");
				Element ec = root.getChild("errorcode");
				ec.setEndTextElementListener(new EndTextElementListener(){
					@Override
					public void end(String body) {
						getResult().setCode(Integer.valueOf(body));
					}
				});
				Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			return getResult();
		}

	}

}

/*
 * Logs in with a login and password sent as URL query parameters, and stores the session id the
 * server returns. parseResponse runs SessionParser over the XML reply and copies its code and
 * message into a plain Result for the listener. On code 0 it also queues an update that writes
 * sessionId into the users table. The session id reaches the database only through that queued
 * update, not through the returned Result.
 */
package account;

import android.content.ContentProviderOperation;
import android.net.Uri;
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
import response.Result;
import ru.mivono.control.provider.MivonoContract;

public class LoginRequest extends BaseRequest {

	private final String login;
	private final String password;

	public LoginRequest(String login, String password) {
		this.login = login;
		this.password = password;
	}
	
	@Override
	protected HttpUriRequest createRequest() {
		// Both credentials are percent-encoded with Uri.encode, so characters such as & or =
		// cannot split the query. The random dummy value is appended after formatting.
		final String url = String.format("https://my.tracking.example/sf/login.aspx?" +
				"applicationid=0&login=%1$s&password=%2$s&locale=ru_RU&dummy=",
				Uri.encode(login), Uri.encode(password)) + Math.random();

		return new HttpGet(url);
	}

	@Override
	protected Result parse(InputStream is) throws Exception {		
		// RequestTask goes through parseResponse, so this is not used on that path; it always
		// throws if called.
		throw new Exception();
	}
	
	@Override
	public Result parseResponse(InputStream is, ArrayList<ContentProviderOperation> operations) {
		
        // The parser catches its own errors and gives null for a response it could not read.
        LoginResult loginResult = new SessionParser().parse(is);
        if (loginResult == null) {
        	return null;
        }
        
        Result result = new Result(loginResult.getCode(), loginResult.getMessage());
        
        if (loginResult.getCode() == 0) {
        	// No selection is given, so which user rows change is left to the provider for that
        	// URI. A reply without sessionid writes null.
        	ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(MivonoContract.UsersTable.CONTENT_URI);
        	builder.withValue("sessionId", loginResult.getSessionId());
        	operations.add(builder.build());
        }
        
        
		return result;
	}

	class LoginResult extends Result {

		/**
		 * Stays null unless the reply has a root/sessionid element.
		 */
		private String sessionId = null;

		public String getSessionId() {
			return sessionId;
		}

		public void setSessionId(String sessionId) {
			this.sessionId = sessionId;
		}

	}

	class SessionParser extends DefaultHandler {

		private LoginResult result = new LoginResult();

		LoginResult getResult() {
			return result;
		}

		/**
		 * Reads errorcode, message and sessionid, all direct children of root. A parsing exception
		 * is printed and gives null.
		 */
		public LoginResult parse(InputStream is) {

			try {
				RootElement root = new RootElement("root");
				Element ec = root.getChild("errorcode");
				Element ms = root.getChild("message");
				Element sid = root.getChild("sessionid");

				ec.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						getResult().setCode(Integer.valueOf(body));
					}
				});

				ms.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						getResult().setMessage(body);
					}
				});
				
				sid.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						getResult().setSessionId(body);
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

/*
 * Sends one numbered command for the stored session and device to the server with a GET and reads
 * back an XML reply holding an error code and a message. The request overrides only parse, so the
 * inherited parseResponse queues no operations and RequestTask applies no database batch for it.
 * Each call to parse builds a fresh CommandSendParser. Listeners on root/errorcode and
 * root/message fill that parser's Result while the SAX parse runs.
 */
package account;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.xml.sax.helpers.DefaultHandler;

import app.request.BaseRequest;
import store.AccountStore;
import response.Result;

public class CommandSendRequest extends BaseRequest {

	private final int command;

	public CommandSendRequest(int command) {
		this.command = command;
	}

	@Override
	protected HttpUriRequest createRequest() {
		// Math.random fills the dummy parameter, so each URL differs between calls. The command
		// number is written as its decimal text.
		final String url = String.format("https://my.tracking.example/af/commandsend.aspx?"
				+ "locale=ru_RU&dummy=%1$s&sessionid=%2$s&imei=%3$s&command=%4$s", 
				Math.random(), AccountStore.getSessionId(), AccountStore.getImei(), command);

		return new HttpGet(url);
	}

	@Override
	public Result parse(InputStream is) {
		return new CommandSendParser().parse(is);
	}
	
	class CommandSendParser extends DefaultHandler {

		private Result result = new Result();

		Result getResult() {
			return result;
		}

		/**
		 * A parsing exception, including a non-numeric errorcode, is printed and gives null.
		 */
		public Result parse(InputStream is) {
			try {
				RootElement root = new RootElement("root");
				Element ec = root.getChild("errorcode");
				Element ms = root.getChild("message");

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

				Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			return getResult();
		}
	}

}

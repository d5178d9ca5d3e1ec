/*
 * Fetches the list of commands available for the stored session and device, and replaces the
 * commands table with it. RequestTask calls parseResponse, which runs CommandsParser over the XML
 * reply. Listeners on root/commands/command create a Command at each start tag, fill its id and
 * name, and append it to a CommandsResult at the end tag. Only a parsed reply with code 0 queues a
 * delete of every command row, followed by one insert per command in document order.
 */
package account;

import android.content.ContentProviderOperation;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.request.BaseRequest;
import store.AccountStore;
import response.Result;
import ru.mivono.control.provider.MivonoContract;

public class CommandsRequest extends BaseRequest {

	@Override
	protected HttpUriRequest createRequest() {
		final String url = String.format("https://my.tracking.example/af/commandsget.aspx?"
				+ "locale=ru_RU&dummy=%1$s&sessionid=%2$s&imei=%3$s", 
				Math.random(), AccountStore.getSessionId(), AccountStore.getImei());

		return new HttpGet(url);
	}
	
	@Override
	protected Result parse(InputStream is) throws Exception {
		
		// RequestTask goes through parseResponse, so this is never reached on that path; calling
		// it directly always throws.
		throw new Exception();
	}

	@Override
	public Result parseResponse(InputStream is, ArrayList<ContentProviderOperation> operations) {
		CommandsResult result = new CommandsParser().parse(is);
		
		// A null result (unreadable XML or a non-numeric number) or a non-zero code queues
		// nothing, so the stored commands stay as they were.
		if (result != null && result.getCode() == 0) {
			// clear all previous commands from database
			operations.add(ContentProviderOperation.
					newDelete(MivonoContract.CommandsTable.CONTENT_URI).build());
			
			// load commands into DB
			for (int i = 0, l = result.getCommands().size(); i < l; ++i) {
				Command command = result.getCommands().get(i);
				
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(MivonoContract.CommandsTable.CONTENT_URI);

				builder.withValue("id", command.getId());
				builder.withValue("name", command.getName());
				operations.add(builder.build());
			}
		} 
		return result;
	}

	class CommandsResult extends Result {
		private ArrayList<Command> commands = new ArrayList<Command>();

		public ArrayList<Command> getCommands() {
			return commands;
		}
	}

	class Command {
		/**
		 * Stays -1 when a command element has no id child.
		 */
		private int id = -1;
		private String name = null;

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	class CommandsParser extends DefaultHandler {

		private CommandsResult result = new CommandsResult();
		/**
		 * Shared by the listeners below: the start listener replaces it, the id and name listeners
		 * write into it, and the end listener adds it to the list.
		 */
		Command currentCommand = null;

		CommandsResult getResult() {
			return result;
		}

		public CommandsResult parse(InputStream is) {
			try {
				RootElement root = new RootElement("root");
				Element ec = root.getChild("errorcode");
				Element command = root.getChild("commands").getChild("command");

				Element ci = command.getChild("id");
				Element cn = command.getChild("name");

				ec.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						getResult().setCode(Integer.valueOf(body));
					}
				});

				// Creating a new object at each command start keeps every added Command separate.
				// Reusing one object would leave the list holding that single object many times.
				command.setStartElementListener(new StartElementListener() {
					@Override
					public void start(Attributes attributes) {
						currentCommand = new Command();
					}
				});

				ci.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentCommand.setId(Integer.valueOf(body));
					}
				});

				cn.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String body) {
						currentCommand.setName(body);
					}
				});

				command.setEndElementListener(new EndElementListener() {
					@Override
					public void end() {
						getResult().getCommands().add(currentCommand);
					}
				});

				Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());

			} catch (Exception e) {
				// A parsing exception is printed and gives null.
				e.printStackTrace();
				return null;
			}

			return getResult();
		}
	}

}

/*
 * Fetches the tracker list for the stored session and rewrites the tracker table, pairing each
 * device IMEI with its object id. parseResponse parses the XML reply inline. Listeners fill a
 * Result from root/errorcode and root/message, and collect TrackerEntry copies from each
 * root/tracker element. After a successful parse it queues a delete of the whole table and one
 * insert per kept tracker. A parsing exception instead returns code -1 with a message and queues
 * nothing.
 */
package account;

import android.content.ContentProviderOperation;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

import app.request.BaseRequest;
import store.AccountStore;
import response.Result;
import ru.mivono.control.provider.MivonoContract;

/**
 * Requests the IMEI numbers and object ids of the trackers.
 */
public class TrackerRelayRequest extends BaseRequest {

	@Override
	protected HttpUriRequest createRequest() {
		
        final String url = String.format("https://my.tracking.example/sf/trackerrelayinfo.aspx?" +
                "locale=ru_RU&dummy=%1$s&sessionid=%2$s", 
                Math.random(), AccountStore.getSessionId());
        
        return new HttpGet(url);
	}

	@Override
	protected Result parse(InputStream is) throws Exception {
		
		throw new Exception();
		
	}
	
	@Override
	protected Result parseResponse(InputStream is, final ArrayList<ContentProviderOperation> operations) {
		
		final Result result = new Result();
		// Ten is only the initial capacity; the list grows for longer replies.
		final ArrayList<TrackerEntry> trackers = new ArrayList<TrackerRelayRequest.TrackerEntry>(10);
		
		try {
			RootElement root = new RootElement("root");
			Element ec = root.getChild("errorcode");
			Element ms = root.getChild("message");
			Element tracker = root.getChild("tracker");
			
			Element imei = tracker.getChild("imei");
			Element objectId = tracker.getChild("objectid");
			
			// A single entry is shared by all tracker elements, so each one kept is stored as a
			// copy and the entry is emptied for the next.
			TrackerEntry current = new TrackerEntry();
			
			ec.setEndTextElementListener(new EndTextElementListener(){
				@Override
				public void end(String body) {
					result.setCode(Integer.valueOf(body));
				}
			});
			
			ms.setEndTextElementListener(new EndTextElementListener(){
				@Override
				public void end(String body) {
					result.setMessage(body);
				}
			});
			
			imei.setEndTextElementListener(new EndTextElementListener(){
				
				@Override
				public void end(String body) {
					current.imei = body;
				}
			});
			
			objectId.setEndTextElementListener(new EndTextElementListener(){
				
				@Override
				public void end(String body) {
					current.objectId = body;
				}
			});
			
			tracker.setEndElementListener(new EndElementListener(){
				@Override
				public void end() {
					// A tracker missing either field, or with an empty one, is dropped without
					// error.
					if (current.isValid()) {
						trackers.add(new TrackerEntry(current));
					}
					// Clearing both fields stops the values of one tracker from carrying into the
					// next if that one lacks an element.
					current.imei = null;
					current.objectId = null;
				}
					
			});
						
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
			
		} catch (Exception e) {
			e.printStackTrace();
			
			// Unlike the other parsers, this one never returns null. RequestTask therefore reports
			// the parse as finished, and the listener sees code -1.
			result.setCode(-1);
			result.setMessage("Parsing exception");
			return result;
		}
		
		// The delete is queued first, so the inserts replace the whole table with the trackers
		// collected.
		operations.add(ContentProviderOperation.newDelete(MivonoContract.TrackerObjIdsTable.CONTENT_URI).build());
		
		// Queuing does not depend on the errorcode read. A reply with a non-zero code and no
		// trackers still clears the table when the batch is applied.
		for (TrackerEntry tracker : trackers) {
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(MivonoContract.TrackerObjIdsTable.CONTENT_URI);
			
			builder.withValue("imei", tracker.imei);
			builder.withValue("objId", tracker.objectId);
			
			operations.add(builder.build());
		}
		
		return result;
	}

	class TrackerEntry {
		String imei = null;
		String objectId = null;
		
		TrackerEntry(){}
		
		boolean isValid(){
			if ((imei != null && !imei.isEmpty())
				&& (objectId != null && !objectId.isEmpty())) {
				return true;
			}
			return false;
		}
		
		/**
		 * Copies both fields, so clearing the shared entry afterwards leaves the stored copy
		 * intact.
		 */
		TrackerEntry(TrackerEntry other){
			imei = other.imei;
			objectId = other.objectId;
		}
		
	}
	
}

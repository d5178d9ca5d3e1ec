/*
 * Asks the server for the latest sensor readings of the stored device with a POST whose body is a
 * small XML envelope, and reads the reply as JSON. parseResponse builds a Result from
 * root.errorcode and root.message. When the code is "0" and root.info.data is present, it queues a
 * delete of every sensor row, then one insert per entry of data.value. JSON errors are thrown, not
 * caught, so RequestTask reports them as ERROR_BASE and applies no batch.
 */
package account;

import android.content.ContentProviderOperation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.request.BaseRequest;
import store.AccountStore;
import response.Result;
import ru.mivono.control.provider.MivonoContract;

/**
 * Sends a POST request and parses the JSON data with
 * list of the tracker's sensors and their values.
 */
public class LastSensorDataRequest extends BaseRequest {

	@Override
	protected HttpUriRequest createRequest() {
		final String url = "https://my.tracking.example/xena12/?o=json&locale=ru_RU&dummy=" + Math.random();

		HttpPost request = new HttpPost(url);
		
		final String body = String.format("<r><sessionid>%1$s</sessionid><t><m><n>ss_get_last</n><p><blk>%2$s</blk></p></m></t></r>", 
				AccountStore.getSessionId(), AccountStore.getImei());
		
		StringEntity entity;
		
		try {
			entity = new StringEntity(body, "UTF-8");
			request.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return request;
	}
	
	@Override
	protected Result parse(InputStream is) throws Exception {
		
		throw new Exception();
	}
	
	@Override
	public Result parseResponse(InputStream is, ArrayList<ContentProviderOperation> operations) throws IOException, JSONException {
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		
		String line;
		StringBuilder json = new StringBuilder();
		while ((line = reader.readLine()) != null) {
			json.append(line);
		}
		
		JSONObject object = new JSONObject(json.toString()).getJSONObject("root");
		
		// A missing errorcode or message makes getInt or getString throw. getInt also accepts a
		// numeric string such as "0".
		Result result = new Result(object.getInt("errorcode"), object.getString("message"));
		
		// A reply with code 0 but no info, or with info but no data, queues nothing, so the old
		// sensor rows are kept.
		if (object.getString("errorcode").equals("0") && object.has("info")) {
			
			JSONObject info = object.getJSONObject("info");
			/* data may be missing */
			JSONObject data = info.optJSONObject("data");
			
			if (data != null) {
				JSONArray values = data.getJSONArray("value");
				
				final int valuesNumber = values.length();
				
				// clear last values
				ContentProviderOperation.Builder builder; 
				builder = ContentProviderOperation.newDelete(MivonoContract.SensorsTable.CONTENT_URI);
				operations.add(builder.build());
				
				for (int i = 0; i < valuesNumber; ++i) {
								
					builder = ContentProviderOperation.newInsert(MivonoContract.SensorsTable.CONTENT_URI);
					
					JSONObject value = values.getJSONObject(i);
					
					// Each entry needs both sensor and cur. One missing field throws and drops the
					// whole batch, including the delete already queued.
					String sensor = value.getString("sensor");
					String sensorValue = value.getString("cur");	
					
					builder.withValue("name", sensor);
					builder.withValue("value", sensorValue);
					
					operations.add(builder.build());
				}
			}
			
		}
		
		return result;
	}
	
}

/*
 * Fetches account details over HTTP and turns the XML reply into content provider operations.
 * createRequest builds a GET URL that carries the stored session id. parseResponse hands the body
 * to a fresh AccountInfoParser, whose SAX listeners fill one AccountInfo and its TrackerInfo list.
 * Only when parsing succeeds with code 0 does it queue, in order, an update of the user row, a
 * delete of every tracker, and one insert per parsed tracker. The plain parse override always
 * throws, so results come only from parseResponse with an operations list to fill.
 */
package account;

import static android.content.ContentProviderOperation.newDelete;
import static android.content.ContentProviderOperation.newInsert;
import static android.content.ContentProviderOperation.newUpdate;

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
import ru.mivono.control.provider.MivonoContract.TrackerColumns;
import ru.mivono.control.provider.MivonoContract.TrackersTable;
import ru.mivono.control.provider.MivonoContract.UserColumns;
import ru.mivono.control.provider.MivonoContract.UsersTable;

public class AccountInfoLoader extends BaseRequest {

    @Override
    protected HttpUriRequest createRequest() {
        // Math.random() gives each request URI a different dummy value; the session id is read
        // from AccountStore when the request is built, not when the loader is created.
        String uri = "https://my.tracker.example/sf/accountinfo.aspx?locale=ru_RU&dummy="
                + Math.random()
                + "&sessionid=" + AccountStore.getSessionId();

        return new HttpGet(uri);
    }

    @Override
    protected Result parse(InputStream response) throws Exception {
        throw new Exception();
    }

    @Override
    public Result parseResponse(InputStream response, ArrayList<ContentProviderOperation> operations) {
        AccountInfoParser parser = new AccountInfoParser();
        AccountInfo result = parser.parse(response);
        // A null result means parsing threw. A missing errorcode element leaves the code at the
        // int default of 0, which passes this check. On any other code nothing is queued, but the
        // result is still returned so the caller can read it.
        if (result != null && result.getCode() == 0) {
            // The update carries no selection, so the provider receives a null selection for the
            // users table.
            ContentProviderOperation.Builder builder = newUpdate(UsersTable.CONTENT_URI);
            builder.withValue(UserColumns.COLUMNS[0], AccountStore.getSessionId());
            builder.withValue(UserColumns.COLUMNS[1], result.getName().toUpperCase());
            builder.withValue(UserColumns.COLUMNS[2], result.getBalance());
            operations.add(builder.build());

            // Replace the stored tracker list with the one from the response
            operations.add(newDelete(TrackersTable.CONTENT_URI).build());
            // The size is read once before the loop. The delete above sits ahead of these inserts
            // in the same list, so when MivonoProvider.applyBatch runs them in one transaction the
            // table ends up holding just the trackers from this response.
            for (int t = 0, size = result.getTrackers().size(); t < size; t++) {
                TrackerInfo trackerInfo = result.getTrackers().get(t);

                ContentProviderOperation.Builder trackerOp = newInsert(TrackersTable.CONTENT_URI);
                trackerOp.withValue(TrackerColumns.COLUMNS[0], trackerInfo.getImei());
                trackerOp.withValue(TrackerColumns.COLUMNS[1], trackerInfo.getName());
                operations.add(trackerOp.build());
            }
        }

        return result;
    }

    /**
     * Builds an android.sax element tree whose listeners write into this instance's account and
     * currentTracker. That state accumulates, so each parse needs a new parser, as parseResponse
     * creates; a reused one would append names to the previous result.
     */
    class AccountInfoParser extends DefaultHandler {

        private AccountInfo account = new AccountInfo();

        AccountInfo getAccountInfo() {
            return account;
        }

        public AccountInfo parse(InputStream data) {
            try {
                RootElement root = new RootElement("root");

                Element code = root.getChild("errorcode");
                Element user = root.getChild("user");

                Element lastName = user.getChild("lastname");
                Element firstName = user.getChild("firstname");
                Element middleName = user.getChild("midname");
                Element balance = user.getChild("balance");

                Element tracker = root.getChild("tracker");
                Element imei = tracker.getChild("imei");
                Element trackerName = tracker.getChild("name");

                code.setEndTextElementListener(new EndTextElementListener() {
                    public void end(String body) {
                        // A non-numeric body makes Integer.valueOf throw, which the catch below
                        // turns into a null result.
                        getAccountInfo().setCode(Integer.valueOf(body));
                    }
                });

                lastName.setEndTextElementListener(new EndTextElementListener() {
                    public void end(String body) {
                        // The name starts empty and each part is appended in document order, with
                        // a space before the first and middle names: lastname "Doe", firstname
                        // "Jane", midname "Ann" gives "Doe Jane Ann".
                        getAccountInfo().setName(getAccountInfo().getName() + body);
                    }
                });
                firstName.setEndTextElementListener(new EndTextElementListener() {
                    public void end(String body) {
                        getAccountInfo().setName(getAccountInfo().getName() + " " + body);
                    }
                });
                middleName.setEndTextElementListener(new EndTextElementListener() {
                    public void end(String body) {
                        getAccountInfo().setName(getAccountInfo().getName() + " " + body);
                    }
                });
                balance.setEndTextElementListener(new EndTextElementListener() {
                    public void end(String body) {
                        getAccountInfo().setBalance(body.toUpperCase());
                    }
                });

                tracker.setStartElementListener(new StartElementListener() {
                    public void start(Attributes attributes) {
                        // A new object per tracker element keeps each list entry distinct, even
                        // though the listeners share one field.
                        currentTracker = new TrackerInfo();
                    }
                });

                imei.setEndTextElementListener(new EndTextElementListener() {
                    public void end(String body) {
                        currentTracker.setImei(body);
                    }
                });
                trackerName.setEndTextElementListener(new EndTextElementListener() {
                    public void end(String body) {
                        currentTracker.setName(body);
                    }
                });

                tracker.setEndElementListener(new EndElementListener() {
                    public void end() {
                        // Added at the end tag, after the imei and name listeners have run for
                        // that tracker.
                        getAccountInfo().getTrackers().add(currentTracker);
                    }
                });

                Xml.parse(data, Xml.Encoding.UTF_8, root.getContentHandler());
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, from the parser or from a listener, discards the partly filled
                // AccountInfo.
                return null;
            }

            return getAccountInfo();
        }

        TrackerInfo currentTracker = null;
    }

    /**
     * Name and balance start as empty strings and trackers as an empty list, so a reply without
     * those elements still yields empty values rather than null.
     */
    class AccountInfo extends Result {

        public ArrayList<TrackerInfo> getTrackers() {
            return trackers;
        }

        public String getBalance() {
            return balance;
        }

        public String getName() {
            return name;
        }

        public void setBalance(String balance) {
            this.balance = balance;
        }

        public void setName(String name) {
            this.name = name;
        }

        private ArrayList<TrackerInfo> trackers = new ArrayList<TrackerInfo>();
        private String name = "";
        private String balance = "";
    }

    /**
     * Both fields stay null when the tracker element lacks the matching child.
     */
    class TrackerInfo {
        public String getImei() {
            return imei;
        }

        public String getName() {
            return name;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public void setName(String name) {
            this.name = name;
        }

        private String imei = null;
        private String name = null;
    }
}

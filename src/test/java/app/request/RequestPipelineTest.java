/*
 * Runs each request through RequestTask and checks the order of ResultCode stages the listener
 * gets, whether a FINISHED result arrives, and what gets stored. It also parses a truncated reply
 * directly, and checks which cursor QueryRunner.query delivers and on which thread. run fills the
 * codes and finished fields through its listener; JUnit makes a new instance for each test, so
 * both start empty.
 */
package app.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import account.CommandSendRequest;
import account.CommandsRequest;
import account.LastSensorDataRequest;
import account.LoginRequest;
import account.LogoutRequest;
import app.query.QueryParams;
import app.query.QueryRunner;
import app.query.RequestType;
import response.Result;
import ru.mivono.control.application.MivonoApplication;
import ru.mivono.control.provider.MivonoContract.SensorColumns;
import ru.mivono.control.provider.MivonoContract.SensorsTable;
import store.AccountStore;
import support.App;

/** The request pipeline and the provider queries */
@RunWith(RobolectricTestRunner.class)
public class RequestPipelineTest {

    @After
    public void drain() throws Exception {
        App.drain();
    }
    /**
     * Stage codes in the order the listener receives them.
     */
    private final List<Integer> codes = new ArrayList<>();
    /**
     * A one-element array, so the anonymous listener can set it; it stays null unless a FINISHED
     * stage arrives.
     */
    private final Result[] finished = {null};

    /** Runs the request to its end and returns the stage codes the listener got */
    private List<Integer> run(BaseRequest request) throws Exception {
        final RequestTask task = new RequestTask(request, new QueryRunner.ResponseListener() {
            @Override
            public void onResponse(int code, Result result) {
                codes.add(code);
                // Only the FINISHED stage's result is kept; error stages are recorded by their
                // code alone.
                if (code == ResultCode.FINISHED.getCode()) {
                    finished[0] = result;
                }
            }
        });
        // The task runs in the background; the wait below polls until its status is FINISHED.
        task.execute();
        App.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return task.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        // Runs what is still queued on the main looper, so every listener call has landed before
        // codes is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return codes;
    }

    /**
     * Turns stages into their integer codes so the whole list can be compared with one
     * assertEquals.
     */
    private static List<Integer> codes(ResultCode... stages) {
        List<Integer> list = new ArrayList<>();
        for (ResultCode stage : stages) {
            list.add(stage.getCode());
        }
        return list;
    }

    @Test
    public void successRunsEveryStageAndAppliesTheBatch() throws Exception {
        // Stores the login first; the assertion below then checks that success wrote a session id.
        App.storeAccount(App.LOGIN, null, null);
        run(new LoginRequest(App.LOGIN, App.PASSWORD));
        assertEquals(codes(ResultCode.RUNNING, ResultCode.HTTP_REQUEST_START, ResultCode.HTTP_REQUEST_FINISH,
                ResultCode.RESPOONCE_PARSE_START, ResultCode.RESPOONCE_PARSE_FINISH, ResultCode.FINISHED), codes);
        // The finished result carries code 0 on this path.
        assertEquals(0, finished[0].getCode());
        assertFalse(AccountStore.getSessionId().isEmpty());
    }

    @Test
    public void http400IsAuthRequiredWithNoFinished() throws Exception {
        // The 400 reply stops the pipeline after HTTP_REQUEST_FINISH: no parse stage runs and
        // FINISHED is never sent.
        run(new LastSensorDataRequest());
        assertEquals(codes(ResultCode.RUNNING, ResultCode.HTTP_REQUEST_START, ResultCode.HTTP_REQUEST_FINISH,
                ResultCode.ERROR_AUTH_REQUIRED), codes);
        assertNull(finished[0]);
    }

    @Test
    public void unreachableServerIsAnErrorWithNoFinished() throws Exception {
        run(new LoginRequest(App.LOGIN, App.PASSWORD) {
            @Override
            protected HttpUriRequest createRequest() {
                // Nothing answers on localhost port 1, so the connection fails before any reply
                // and the stages stop at HTTP_REQUEST_START with ERROR_BASE.
                return new HttpGet("https://localhost:1/sf/login.aspx");
            }
        });
        assertEquals(codes(ResultCode.RUNNING, ResultCode.HTTP_REQUEST_START, ResultCode.ERROR_BASE), codes);
        assertNull(finished[0]);
    }

    @Test
    public void noParsedResultIsAParsingErrorWithNoFinished() throws Exception {
        run(new LoginRequest(App.LOGIN, App.PASSWORD) {
            @Override
            public Result parseResponse(InputStream is, ArrayList operations) {
                // A null parse result gives ERROR_PARSING right after RESPOONCE_PARSE_START.
                return null;
            }
        });
        assertEquals(codes(ResultCode.RUNNING, ResultCode.HTTP_REQUEST_START, ResultCode.HTTP_REQUEST_FINISH,
                ResultCode.RESPOONCE_PARSE_START, ResultCode.ERROR_PARSING), codes);
        assertNull(finished[0]);
    }

    @Test
    public void aCutResponseIsNoResultAndStoresNothing() throws Exception {
        // The XML breaks off inside sessionid with no closing tags, so no request can finish
        // parsing it.
        byte[] cut = "<root><errorcode>0</errorcode><message>OK</message><sessionid>1".getBytes(StandardCharsets.UTF_8);
        // parseResponse is called directly, with no HTTP involved; each of the four request types
        // must return null and add no operation.
        for (BaseRequest request : new BaseRequest[]{new LoginRequest(App.LOGIN, App.PASSWORD),
                new CommandsRequest(), new CommandSendRequest(1153), new LogoutRequest()}) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            assertNull(request.parseResponse(new ByteArrayInputStream(cut), operations));
            assertTrue(operations.isEmpty());
        }
    }

    @Test
    public void queryDeliversTheFirstRowOnlyWhenThereAreParams() throws Exception {
        ContentValues values = new ContentValues();
        values.put("name", "guard");
        values.put("value", "true");
        // One sensor row, so GET_SENSOR_DATA has something to deliver.
        MivonoApplication.getAppContext().getContentResolver().insert(SensorsTable.CONTENT_URI, values);

        final List<String> delivered = new ArrayList<>();
        final Thread main = Thread.currentThread();
        QueryRunner.QueryCallback callback = new QueryRunner.QueryCallback() {
            @Override
            public void onQueryResult(Cursor cursor, RequestType requestType) {
                // Results must come back on the thread the test runs on, which Robolectric makes
                // the main thread.
                assertTrue(Thread.currentThread() == main);
                // Given "guard=true" below, column 0 holds the value and column 1 the name.
                delivered.add(requestType + ":" + cursor.getString(1) + "=" + cursor.getString(0));
                cursor.close();
            }

            @Override
            public QueryParams createParams(RequestType requestType) {
                // Any other type gets null params, so the GET_COMMANDS call is expected to deliver
                // nothing.
                return requestType != RequestType.GET_SENSOR_DATA ? null
                        : new QueryParams(SensorsTable.CONTENT_URI, SensorColumns.COLUMNS, null, null, null);
            }
        };
        QueryRunner.query(MivonoApplication.getAppContext(), RequestType.GET_COMMANDS, callback);
        QueryRunner.query(MivonoApplication.getAppContext(), RequestType.GET_SENSOR_DATA, callback);
        App.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stops at the first delivery; the main-looper idle after it gives a stray
                // GET_COMMANDS delivery time to show up in the list.
                return !delivered.isEmpty();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // One entry only: the call without params produced no delivery.
        assertEquals("[GET_SENSOR_DATA:guard=true]", delivered.toString());
    }
}

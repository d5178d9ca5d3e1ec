/*
 * Holds a status code and message; the no-argument constructor leaves the code at 0 and the
 * message null.
 */
package response;

public class Result {

    public Result(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(int val) {
        code = val;
    }

    public void setMessage(String val) {
        message = val;
    }

    public Result() {

    }

    int code;
    String message;
}

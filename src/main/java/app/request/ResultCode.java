/*
 * Stage and error codes that RequestTask sends to its listener: 0 to 4 mark stages in order, 10
 * marks the end, and negative values mark errors.
 */
package app.request;

public enum ResultCode {
	RUNNING(0),
	HTTP_REQUEST_START(1),
	HTTP_REQUEST_FINISH(2),
	RESPOONCE_PARSE_START(3),
	RESPOONCE_PARSE_FINISH(4),
	FINISHED(10),
	ERROR_BASE(-1),
	ERROR_NETWORK(-2),
	ERROR_PARSING(-3),
	ERROR_AUTH_REQUIRED(-4);
	
	private final int code;
	
	ResultCode(int code){
		this.code = code;
	}
	
	public int getCode(){
		return this.code;
	}
}

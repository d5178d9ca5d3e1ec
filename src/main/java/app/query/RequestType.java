/*
 * Tags each query with what it asks for; QueryTask passes the tag back to the callback unchanged.
 */
package app.query;

public enum RequestType {
	GET_NONE(-1),
	GET_TRACKERS(1),
	GET_USER_INFO(2),
	GET_CHECK_AUTH(3),
	GET_SENSOR_DATA(4),
	GET_COMMANDS(4),
	GET_VGARAGE(5);
	
	private final int code;
	
	RequestType(int code){
		this.code = code;
	}
}

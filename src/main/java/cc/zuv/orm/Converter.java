/*
 * Single-method contract that turns one value into another, with both typed only as Object.
 */
package cc.zuv.orm;

public interface Converter {

	public Object convert(Object value);

}

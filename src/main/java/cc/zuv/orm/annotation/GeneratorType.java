/*
 * Key-generation strategies; the generate attribute of the Id annotation defaults to AUTO.
 */
package cc.zuv.orm.annotation;

public enum GeneratorType {

	SEQUENCE, IDENTITY, AUTO, NONE;
}

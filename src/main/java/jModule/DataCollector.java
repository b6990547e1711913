/*
 * Source of one numeric reading, returned as a Double.
 */
package jModule;

public interface DataCollector {

	Double getData();

}

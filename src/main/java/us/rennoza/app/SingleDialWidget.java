/*
 * Declares no members of its own; everything comes from GaugeWidget under a separate class name.
 */
package us.rennoza.app;

public class SingleDialWidget extends GaugeWidget {
}

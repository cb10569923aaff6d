/*
 * Inherits all GaugeWidget behavior unchanged, adding nothing of its own.
 */
package us.rennoza.app;

public class CompactBadgeWidget extends GaugeWidget {}

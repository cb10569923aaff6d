package us.rennoza.app;

/** Interlocking widget; all behaviour comes from GaugeWidget. */
public class InterlockingWidget extends GaugeWidget {}

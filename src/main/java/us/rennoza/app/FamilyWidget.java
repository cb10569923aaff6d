package us.rennoza.app;

/**
 * A widget with no code of its own, behaving as GaugeWidget does.
 */
public class FamilyWidget extends GaugeWidget {
}

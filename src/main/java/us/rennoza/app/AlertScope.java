/*
 * Decides whether an alert belongs to the selected gauge: matching needs a non-empty selected id
 * equal to the alert's, and an enabled, non-matching alert with its own id needs replacement.
 */
package us.rennoza.app;

final class AlertScope {
    private AlertScope() {}

    static boolean matches(String alertGaugeId, String selectedGaugeId) {
        return selectedGaugeId != null && !selectedGaugeId.isEmpty()
                && selectedGaugeId.equals(alertGaugeId);
    }

    static boolean requiresReplacement(String alertGaugeId, boolean enabled,
                                       String selectedGaugeId) {
        return enabled && alertGaugeId != null && !alertGaugeId.isEmpty()
                && !matches(alertGaugeId, selectedGaugeId);
    }
}

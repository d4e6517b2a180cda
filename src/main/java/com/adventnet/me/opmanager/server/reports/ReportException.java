/*
 * Checked exception that a report's copyAs may throw; it adds no fields.
 */
package com.adventnet.me.opmanager.server.reports;

public class ReportException extends Exception {
}

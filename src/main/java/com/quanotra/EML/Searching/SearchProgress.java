/*
 * States that a stepwise search reports from SearchHandle.executeStep.
 */
package com.quanotra.EML.Searching;

public enum SearchProgress {

    SearchError(),

    SearchProgressContinuing(),

    SearchProgressCompleted();
}

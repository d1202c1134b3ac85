/*
 * Lists the outcome codes a licensing response can report, from Success through login, password,
 * network and server failures.
 */
package com.quanotra.AppUtils.InAppStore.LicensingClient;

public enum LicensingClientErrorCodes
{
	Success, PurchaseNotFound, GeneralFailure, LoginRequired, LoginFailed, PasswordTooWeak, PasswordTooShort, UserAlreadyExists, NetworkError, ServerNonResponsive
}

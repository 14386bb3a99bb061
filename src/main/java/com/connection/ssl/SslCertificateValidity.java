package com.connection.ssl;

/** Validity of the server certificate, as found when the secure connection is set up. */
public enum SslCertificateValidity
{
	OK,
	NOT_YET_VALID,
	EXPIRED
}

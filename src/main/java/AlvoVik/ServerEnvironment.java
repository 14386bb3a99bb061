package AlvoVik;

/**
 * The key servers the module can talk to; IBKeyNetwork.mgmtUrl maps each to its URL.
 */
public enum ServerEnvironment {
	PROD,
	QA,
	HK,
	CN,
	INTERNAL,
	HANDYKEY,
	HANDYKEY_HK,
	LOCAL_DEV
}

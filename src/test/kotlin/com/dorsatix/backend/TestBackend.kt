package com.dorsatix.backend

/**
 * One backend stand-in for the whole test run, since the API url is read once per run.
 */
object TestBackend {
    val stub = BackendStub()
    val url: String = stub.start().also { System.setProperty("dorsatix.api_url", it) }
}

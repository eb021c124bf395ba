package com.melnebex.hseq;

import java.io.File;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

import stubserver.StubServer;

/**
 * Runs the stub backend on 127.0.0.1:443 for each test, with a fresh data folder seeded from
 * stubs/server/seed. Use as a non-static @Rule: Robolectric installs its TLS provider per test, so the
 * server must start inside the test's own setup.
 */
public class StubServerRule extends ExternalResource {
	private File dataDir;
	private StubServer server;

	@Override
	protected void before() throws Throwable {
		// A new temporary folder for every test, so files posted in one test never show up in the
		// next.
		dataDir = Files.createTempDirectory("stubserver").toFile();
		server = new StubServer(dataDir);
		server.start(443);
	}

	@Override
	protected void after() {
		// Only the server is stopped. The temporary folder stays on disk.
		server.stop();
	}

	/** The folder the server reads its data from and stores what the app posts in. */
	public File getDataDir() {
		return dataDir;
	}
}

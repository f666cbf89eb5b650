/*
 * Tests two JMeter Java samplers, a query and a delete, against an in-memory MongoDB server that
 * each test starts on its own port and seeds with three user documents. The samples helper drives
 * a sampler the way JMeter does: it takes the sampler's default parameters, overrides port and
 * queryjsonString, calls setupTest once, then calls runTest repeatedly on the same instance and
 * collects each response body. The tests check the response text and the number of documents left.
 */
package test.java.mongotest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.WriteConcern;

import java.util.Set;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.AbstractJavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MongoSamplerTest {

	private MongoServer server;
	private int port;
	private DBCollection users;

	@Before
	public void start() {
		server = new MongoServer(new MemoryBackend());
		// The port is read back after binding, so the sampler is pointed at wherever this server
		// actually listens.
		port = server.bind().getPort();
		users = new TestMongoConection().ConnectionMongoClient("127.0.0.1", port, "dummy", "users");
		// Two documents named a and one named b: a filter on a matches 2, and an empty filter
		// matches all 3.
		users.insert(new BasicDBObject[] {new BasicDBObject("name", "a"), new BasicDBObject("name", "a"),
				new BasicDBObject("name", "b")}, WriteConcern.ACKNOWLEDGED);
	}

	@After
	public void stop() {
		server.shutdownNow();
	}

	/** Sets the sampler up as JMeter does, from its own defaults, then runs it times times on one instance. */
	private String[] samples(AbstractJavaSamplerClient sampler, String queryjsonString, int times) {
		Arguments params = sampler.getDefaultParameters();
		// Removing before adding replaces the default value instead of appending a second entry
		// with the same name.
		params.removeArgument("port");
		params.addArgument("port", String.valueOf(port));
		params.removeArgument("queryjsonString");
		params.addArgument("queryjsonString", queryjsonString);
		JavaSamplerContext context = new JavaSamplerContext(params);
		sampler.setupTest(context);
		String[] bodies = new String[times];
		for (int i = 0; i < times; i++) {
			bodies[i] = sampler.runTest(context).getResponseDataAsString();
		}
		return bodies;
	}

	@Test
	public void queryAnswersTheMatchedDocumentsOnEverySample() {
		String[] bodies = samples(new TestMongoQuery(), "{\"name\": \"a\"}", 2);
		String[] lines = bodies[0].split("\n");
		// One rawNum header line plus one line per matched document: 1 + 2 = 3.
		assertEquals(3, lines.length);
		assertEquals("rawNum:2", lines[0]);
		assertTrue(lines[1].contains("\"name\": \"a\"") && lines[2].contains("\"name\": \"a\""));
		assertEquals(bodies[0], bodies[1]);
	}

	@Test
	public void queryWithNoMatchOrEmptyFilter() {
		assertEquals("the return data is null !", samples(new TestMongoQuery(), "{\"name\": \"z\"}", 1)[0]);
		assertEquals("rawNum:3", samples(new TestMongoQuery(), "", 1)[0].split("\n")[0]);
	}

	@Test
	public void deleteCountsTheRemovedDocuments() {
		// The first run removes both a documents, so the second finds nothing, leaving 3 - 2 = 1.
		assertArrayEquals(new String[] {"2 documents deleted successfully", "no document deleted"},
				samples(new TestMongoDelete(), "{\"name\": \"a\"}", 2));
		assertEquals(1, users.count());
	}

	@Test
	public void deleteWithEmptyFilterRemovesEveryDocument() {
		assertEquals("3 documents deleted successfully", samples(new TestMongoDelete(), "", 1)[0]);
		assertEquals(0, users.count());
	}

	@Test
	public void samplersCloseTheClientOfEachSample() throws InterruptedException {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		samples(new TestMongoQuery(), "", 2);
		samples(new TestMongoDelete(), "", 1);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith("cluster-")) {
				// Waits up to a second for each new cluster- thread to end; one still alive means
				// a sample left its client open.
				thread.join(1000);
				assertFalse(thread.getName(), thread.isAlive());
			}
		}
	}
}

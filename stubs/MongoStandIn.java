// MongoDB stand-in: no MongoDB server can be had here, so this starts the in-memory server of
// de.bwaldvogel:mongo-java-server on 127.0.0.1, port 27017 or the first argument, until it is stopped.
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn {

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		new MongoServer(new MemoryBackend()).bind("127.0.0.1", port);
		System.out.println("MongoDB stand-in on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}

package test.java.mongotest;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.Mongo;

public class TestMongoConection
{

	public TestMongoConection() {
		
	}

	/**
	 * Each call builds a new Mongo client for host and port and returns the named collection; the caller
	 * closes the client when done.
	 */
	public DBCollection ConnectionMongoClient(String host, int port, String dbname, String collection) {
		Mongo connection = new Mongo(host, port);
		DB db = connection.getDB(dbname);
		DBCollection coll = db.getCollection(collection);
		
		return coll;
	}

}

/*
 * A JMeter Java sampler that removes the MongoDB documents matching a JSON filter and reports how
 * many were removed. JMeter shows the parameters from getDefaultParameters, setupTest copies them
 * into fields once, and each runTest call reads those fields. Because the fields are set only in
 * setupTest, setupTest must run before any runTest.
 */
package test.java.mongotest;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.WriteConcern;
import com.mongodb.WriteResult;
import com.mongodb.util.JSON;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.AbstractJavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.log.Logger;

public class TestMongoDelete extends AbstractJavaSamplerClient{

	/**
	 * Overwritten on every runTest, so it holds only the last sample's message.
	 */
	public String responseData = "";
	String ip;
	int port;
	String dbname;
	String collection;
	String queryjsonString;

	public void setupTest(JavaSamplerContext context)
	{
		ip = context.getParameter("ip");
	    port = context.getIntParameter("port");
	    dbname = context.getParameter("dbname");
	    collection = context.getParameter("collection");
	    queryjsonString = context.getParameter("queryjsonString");
	}
	
	/**
	 * These names must match the keys read in setupTest. An empty queryjsonString means no filter.
	 */
	public Arguments getDefaultParameters()
	{
	    Arguments params = new Arguments();
	    params.addArgument("ip", "127.0.0.1");
	    params.addArgument("port", "27017");
	    params.addArgument("dbname", "dummy");
	    params.addArgument("collection", "users");
	    params.addArgument("queryjsonString", "");
	    
	    return params;
	}
	
	@Override
	public Logger getLogger() {
		return super.getLogger();
	}
	
	public SampleResult runTest(JavaSamplerContext context) 
	{
		SampleResult sampleresult = new SampleResult();
        sampleresult.sampleStart();
        sampleresult.setSampleLabel("MongodbSampler" + Thread.currentThread().getId());
        
        // A new client is built per sample, after sampleStart, so connection setup counts in the
        // measured time; it is closed after sampleEnd.
        DBCollection coll = new TestMongoConection().ConnectionMongoClient(ip, port, dbname, collection);
        
        // An empty BasicDBObject matches every document, so the default empty query makes remove
        // clear the whole collection.
        DBObject msql = new BasicDBObject();
        
        if(queryjsonString != null && !queryjsonString.isEmpty()){
        	// For example, {"age": 30} parses to a filter on age; the cast requires the text to be
        	// a JSON object.
        	msql = (DBObject) JSON.parse(queryjsonString);
        }
        
        getLogger().debug(msql.toString());
        
        // With ACKNOWLEDGED the call waits for the server's reply, so getN holds the real count of
        // removed documents.
        WriteResult wr = coll.remove(msql, WriteConcern.ACKNOWLEDGED);
        
        int deleteDocNum = wr.getN();
        
        // For example, 3 removed gives "3 documents deleted successfully", and 0 gives "no
        // document deleted"; the sample counts as successful in both cases.
        if(deleteDocNum > 0){
        	responseData = deleteDocNum + " documents deleted successfully";
        }else{
        	responseData = "no document deleted";
        }
        sampleresult.setResponseData(responseData.getBytes());
        
        sampleresult.setSuccessful(true);
        
        sampleresult.sampleEnd();
        // Closing the client reached through the collection frees the connection this sample
        // opened.
        coll.getDB().getMongo().close();
        
        return sampleresult;
        
	}

}

/*
 * A JMeter Java sampler that runs a MongoDB find with an optional JSON filter and returns every
 * matching document as text, prefixed by their count. The parameter flow matches the delete
 * sampler: defaults from getDefaultParameters, fields filled once in setupTest, then one query per
 * runTest call. Each runTest opens its own client and closes it before returning, so nothing stays
 * open between samples. Lifecycle steps also print trace lines to standard output.
 */
package test.java.mongotest;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import org.apache.jmeter.config.Arguments;
import org.apache.jmeter.protocol.java.sampler.AbstractJavaSamplerClient;
import org.apache.jmeter.protocol.java.sampler.JavaSamplerContext;
import org.apache.jmeter.samplers.SampleResult;
import org.apache.log.Logger;

public class TestMongoQuery extends AbstractJavaSamplerClient{
	
	String ip;
	int port;
	String dbname;
	String collection;
	String queryjsonString;
	/**
	 * Built up with += in runTest, so it must be cleared at the start of each sample.
	 */
	public String responseData = "";
	
	public void setupTest(JavaSamplerContext context)
	{
		System.out.println("执行setup");
		ip = context.getParameter("ip");
	    port = context.getIntParameter("port");
	    dbname = context.getParameter("dbname");
	    collection = context.getParameter("collection");
	    queryjsonString = context.getParameter("queryjsonString");
	}
	
	public Arguments getDefaultParameters()
	{
		System.out.println("执行getDefaultPa..");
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
		System.out.println("执行runTest...");
		
		SampleResult sampleresult = new SampleResult();
        sampleresult.sampleStart();
        sampleresult.setSampleLabel("MongodbSampler" + Thread.currentThread().getId());
        DBCollection coll = new TestMongoConection().ConnectionMongoClient(ip, port, dbname, collection);
        DBObject msql = new BasicDBObject();
        
        if(queryjsonString != null && !queryjsonString.isEmpty()){
        	msql = (DBObject) JSON.parse(queryjsonString);
        }
        
        getLogger().debug(msql.toString());
        
        
        int raw_num = 0;
        // Without this reset, each sample's text would be added to the previous one's.
        responseData = "";
        
        // The cursor fetches results as it goes; each document adds its JSON text plus a newline,
        // and raw_num counts them.
        DBCursor cursor = coll.find(msql);
        while(cursor.hasNext()){
        	DBObject dbobj = cursor.next();
        	raw_num += 1;
        	responseData += dbobj.toString() + "\n";
        }
        // The text is empty only when nothing matched, because every match adds at least a
        // newline.
        if(responseData.isEmpty()){
        	
        	sampleresult.setResponseData("the return data is null !".getBytes());
        	
        }else{
        	
        	// For example, two matches give "rawNum:2\n{...}\n{...}\n".
        	responseData = "rawNum:" + raw_num + "\n"+responseData;
        	sampleresult.setResponseData(responseData.getBytes());
        }
        
        // The sample is marked successful even when no documents match.
        sampleresult.setSuccessful(true);
        
        sampleresult.sampleEnd();
        coll.getDB().getMongo().close();
       
        return sampleresult;
	}
	
	/**
	 * Only prints a trace line, since runTest has already closed each client.
	 */
	public void teardownTest(JavaSamplerContext context)
	{
		System.out.println("执行teardown");
	}

}

/*
 * Holds named configuration values and hands them out as strings, numbers, files, dates, patterns,
 * lists or file filters. Values come from a Properties set that the first lookup or addProperty
 * loads lazily from a file under the CATALINA_HOME conf folder, falling back to a classpath
 * resource. Keys missing from that set fall back to JVM system properties. String values may embed
 * other keys in braces, which getPropertyXlated resolves recursively before the typed getters
 * parse them. Typed getters never throw; they log a warning and return 0 or null.
 */
package com.melroren.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class Parameters implements Serializable, Cloneable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until the first lookup, addProperty or explicit load, so every read path checks
	 * it and loads on demand.
	 */
	private Properties local;
	/**
	 * Only ever moves forward: each load keeps the later of the old value and the file's
	 * modification time, or the current time for stream loads.
	 */
	private Date lastUpdate;
	/**
	 * Resolved relative to the conf folder of CATALINA_HOME, or looked up as a classpath resource
	 * when that file does not exist.
	 */
	private String propertiesPath = "melroren.properties";

	public Parameters(){
	}
	public Parameters(String propertiesPath){
		this.propertiesPath = propertiesPath;
	}
	
	public Parameters clone(){
		final Parameters copy = new Parameters();
		// The copy gets its own Properties set, so adding keys to it leaves this instance
		// unchanged; lastUpdate and a custom path are not carried over. Before any load, the copy
		// loads lazily too.
		if(local!=null)
			copy.local = (Properties)local.clone();
		return copy;
	}
	
	public Date getLastUpdate(){
		return lastUpdate;
	}
	
	/* This is a key method used in this class's utility
	 * Finds a key and returns it as an int
	 * 
	 * @return
	 * @param key
	 */
	public int getPropertyAsInt(String key){
		// A missing key and an unparsable value both yield 0, the same as a stored "0", so callers
		// cannot tell them apart from the result alone.
		int value = 0;
		try{
			value = Integer.parseInt(getProperty(key));
		}
		catch(final Exception e){
			getLogger().warn(String.format("Problem fetching key[%s] as an int!",key));
		}
		return value;
	}

	/* This is a key method used in this class's utility
	 * Finds a key and returns it as a long
	 * 
	 * @return
	 * @param key
	 */
	public long getPropertyAsLong(String key){
		long value = 0;
		try{
			value = Long.parseLong(getProperty(key));
		}
		catch(final Exception e){
			getLogger().warn(String.format("Problem fetching key[%s] as a long!",key));
		}
		return value;
	}
	
	/* This is a key method used in this class's utility
	 * Finds a key and returns it as a double
	 * 
	 * @return
	 * @param key
	 */
	public double getPropertyAsDouble(String key){
		double value = 0;
		try{
			value = Double.parseDouble(getProperty(key));
		}
		catch(final Exception e){
			getLogger().warn(String.format("Problem fetching key[%s] as a double!",key));
		}
		return value;
	}
	
	/* This is a key method used in this class's utility
	 * Finds a key and returns it as a File
	 * 
	 * @return
	 * @param key
	 */
	public File getPropertyAsFile(String key){
		File file = null;
		try{
			// A missing key makes getPropertyXlated return null, so the File constructor throws
			// and the method returns null after logging.
			file = new File(getPropertyXlated(key));
		}
		catch(final Exception e){
			getLogger().warn(String.format("Problem fetching key[%s/%s] as a File!",key, getProperty(key)==null?"NULL":getProperty(key)));
		}
		return file;
	}
	
	public RegexFileFilter getPropertyAsRegexFileFilter(String key){
		RegexFileFilter filter = null;
		try{
			// Uses the raw value, so brace references are not substituted here, unlike the File,
			// Date, Pattern and List getters.
			filter = new RegexFileFilter(getProperty(key));
		}
		catch(final Exception e){
			getLogger().warn(String.format("Problem fetching key[%s] as a RegexFileFilter!",key));
		}
		return filter;
	}
	
	/* This is a key method used in this class's utility
	 * Finds a key and returns it as a java.util.Date
	 * 
	 * @return
	 * @param key
	 * @param dateFormat of this property for SimpleDateFormat to parse
	 */
	public Date getPropertyAsDate(String key, String dateFormat){
		// A new formatter is built on every call, and parsing is lenient by default, so
		// out-of-range fields such as month 13 roll over rather than fail.
		final SimpleDateFormat dateForm = new SimpleDateFormat(dateFormat);
		Date when = null;
		try{
			when = dateForm.parse(getPropertyXlated(key));
		}
		catch(final Exception e){
			getLogger().warn(String.format("Problem fetching key[%s] as a Date formatted as [%s]!",key,dateFormat));
		}
		return when;
	}
	
	/* This is a key method used in this class's utility
	 * Finds a key and returns it as a Pattern
	 * 
	 * @return
	 * @param key
	 */
	public Pattern getPropertyAsPattern(String key){
		Pattern p = null;
		try{
			p = Pattern.compile(getPropertyXlated(key));
		}
		catch(final Exception e){
			getLogger().warn(String.format("Problem fetching key[%s] as a Regular Expression Pattern [%s]!",key,getProperty(key)));
		}
		return p;
	}
	
	/* This is a key method used in this class's utility
	 * Finds a key and returns it as a List
	 * 
	 * @return
	 * @param key with the list as the value
	 * @param delimiter separates the elements
	 */
	public List<String> getPropertyAsList(String key, String delimiter){
		List<String> list = null;
		try{
			// The delimiter is a regular expression, so characters such as "|" or "." must be
			// escaped, and trailing empty elements are dropped by split; the returned list is
			// fixed-size.
			list = Arrays.asList(getPropertyXlated(key).split(delimiter));
		}
		catch(final Exception e){
			getLogger().warn(String.format("Problem fetching key[%s]=[%s] as a List delimited by [%s]!",key,getProperty(key),delimiter));
		}
		return list;
	}
	
	/* This is a key method used in this class's utility and meant to provide a means
	 * to use other properties with this one: each {otherKey} is replaced by that key's value
	 * 
	 * @return
	 * @param key
	 */
	public String getPropertyXlated(String key){
		// A missing key leaves work null, so the first indexOf throws, the error is logged, and
		// null is returned.
		String work = getProperty(key);
		try{
			int start = 0;
			int startTemp = 0;
			int end = 0;
			StringBuilder temp = new StringBuilder(128);
			// Each pass replaces one brace reference with that key's resolved value; for example,
			// "{home}/logs" with home=/opt gives start 0, no inner brace, end 5, and becomes
			// "/opt/logs".
			while(work.indexOf("{")>=0){
				temp = new StringBuilder(128);
				start = work.indexOf("{");
				startTemp = work.indexOf("{",start+1);
				end = work.indexOf("}",start);
				// An inner "{" before the first "}" means nested braces: the innermost reference
				// is replaced first, so "{a{b}}" with b=x becomes "{ax}" and the next pass looks
				// up key "ax".
				if((startTemp>=start)&&(startTemp<end)){
					temp.append(work.substring(0,startTemp));
					temp.append(getPropertyXlated(work.substring(startTemp+1,end)));
				}
				else{
					temp.append(work.substring(0,start));
					temp.append(getPropertyXlated(work.substring(start+1,end)));
				}
				// Without a closing brace, end is -1 and substring throws, so the caught error
				// returns work as far as it had been translated.
				temp.append(work.substring(end+1));
				work = temp.toString();
			}
		}
		catch(final Exception e){
			getLogger().error(key,e);
		}
		return work;
	}
	
	/* This is a key method used in this class's utility
	 * Finds a key and returns it as a String
	 * 
	 * @return
	 * @param key
	 */
	public String getProperty(String key){
		// Local entries take precedence over system properties of the same name; only keys absent
		// locally fall through to System.getProperty.
		if(local==null)
			loadParameters();
		if(local.containsKey(key))
			return local.getProperty(key);
		return System.getProperty(key);
	}
	
	public void addProperty(String key, String value){
		if(local==null)
			loadParameters();
		// Triggering the load first keeps a later lazy load from replacing this value; a value
		// added here still overrides any system property with the same key.
		local.put(key, value);
	}
	
	public void loadParameters(){
		if(local==null)
			local = new Properties();
		try{
			// When CATALINA_HOME is unset, String.format renders it as "null", so that file is not
			// found and the classpath resource is used instead.
			final File fileProps =  new File(String.format("%s/conf/%s",System.getenv("CATALINA_HOME"),propertiesPath));
			if(fileProps.exists()){
				if((lastUpdate==null)||(new Date(fileProps.lastModified()).after(lastUpdate)))
					lastUpdate =new Date(fileProps.lastModified());
				// Loading into an existing set adds or overwrites keys but never removes ones that
				// are absent from the file.
				try(final FileReader reader = new FileReader(fileProps)){
					local.load(reader);
				}
			}
			else
				try(final InputStreamReader reader = new InputStreamReader(ClassLoader.getSystemResourceAsStream(propertiesPath))){
					local.load(reader);
				}
		}
		catch(final Throwable t){
			getLogger().error(String.format("ERROR LOADING [%s]!",propertiesPath),t);
		}
	}
	
	/* This is a key method used in this class
	 * Loads the java.util.Properties from the String parameter
	 */
	public void loadParameters(String pathProperties){
		// With nothing loaded yet, the store starts from an empty set; keys missing from it still
		// fall back to the system properties in getProperty.
		if(local==null)
			local = new Properties();
		try{
			final File fileProps = new File(pathProperties);
			if((lastUpdate==null)||(new Date(fileProps.lastModified()).after(lastUpdate)))
				lastUpdate = new Date(fileProps.lastModified());
			try(final FileReader reader = new FileReader(fileProps)){
				local.load(reader);
			}
		}
		catch(final Exception e){
			getLogger().error(String.format("ERROR LOADING [%s]!",pathProperties),e);
		}
	}
	
	/* This is a key method used in this class
	 * Loads the java.util.Properties from the InputStream parameter
	 */
	public void loadParameters(InputStream streamProperties){
		if(local==null)
			local = new Properties();
		// There is no file timestamp for a stream, so the current time is recorded as the update
		// time.
		if((lastUpdate==null)||(new Date(System.currentTimeMillis()).after(lastUpdate)))
			lastUpdate = new Date(System.currentTimeMillis());
		try{
			local.load(streamProperties);
		}
		catch(final Exception e){
			getLogger().error("ERROR LOADING Properties from InputStream!",e);
		}
		finally{
			// The stream is always closed here, even if loading fails, so callers must not reuse
			// it afterwards.
			try{
				if(streamProperties!=null)
					streamProperties.close();
			}
			catch(final IOException ioe){}
		}
	}
	
	public Properties getProperties(){
		return local;
	}
	
	/**
	 * The log is looked up on every call rather than kept in a field, so nothing about it is part
	 * of the serialized state.
	 */
	protected Log getLogger(){
		return LogFactory.getLog(Parameters.class);
	}
}

/*
 * Polls several CouchDB databases over HTTP and shows their latest sensor readings in a Processing
 * window. Readings live in a three-level map from database to node to ADC name to a formatted
 * value string. initializeAdcMap fills it first from an aggregate view, and updateAll then
 * refreshes it every 90 seconds by calling loadMostRecentAdcValues per node, which hands each
 * fetched document to decodeAdcValues. drawAll renders per-database status lines from timeStamp
 * and lastTimeStamp, followed by the values of one selected database. draw runs these in order: a
 * "Getting Data" frame, one initialization pass, then timed updates that redraw only when flagged.
 */
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import processing.core.PApplet;
import processing.core.PFont;

public class MJDMonitor extends PApplet {

	String version = "v0.2";

	/**
	 * Deadline in millis() for the next update; starting at 0 makes the first timed check after
	 * initialization update at once.
	 */
	int time = 0;
	PFont f;
	PFont fSmall;
	/**
	 * Pixel width of the longest kept ADC name, used to line up the value column in drawAll.
	 */
	int widestAdcName = 0;
	
	/**
	 * TreeMaps keep keys sorted, so status lines and nodes are drawn alphabetically rather than in
	 * the order of databases.
	 */
	Map worldMap = new TreeMap();  // <dbName , <nodeLocation , <adcName , adcValue> > >
	Map timeStamp = new TreeMap();  // <dbName , timeStamp>
	/**
	 * Status string shown at the previous drawAll; an empty string means there is nothing to
	 * compare against yet.
	 */
	Map lastTimeStamp = new TreeMap();  // <dbName , timeStamp>

	int textHeight = 12;
	int margin = 20;
	int margin2 = 300;
			
	/**
	 * The host comes from the "server" system property, with a default when it is unset.
	 */
	String server = System.getProperty("server", "couchdb.example");
	/**
	 * dbIndexToDraw indexes this array, so clicks cycle through the databases in this order.
	 */
	String[] databases = {"history_tcrdaq",
			"history_mjdscm","history_cryovaca","history_stcpumpcart"};
	boolean startup = true;
	boolean firstGet = true;
	boolean drawit = true;
	
	int getIndex = 0;
	int dbIndexToDraw = 0;
		
	/**
	 * Each database is seeded with an empty node map and the "Accessing" status, so drawAll can
	 * show it in grey before any data arrives.
	 */
	public void setup() {
		size(330, 520);
		smooth();
		background(255);  // white
		text("updating", margin, margin);

		f = createFont("Arial",textHeight,true); // Arial, anti-aliasing on
		fSmall = createFont("Arial",10,true); // Arial, 10 point, anti-aliasing on
		
		for (int i = 0 ; i < databases.length ; i++) {
				worldMap.put(databases[i], new TreeMap());
				timeStamp.put(databases[i], "Accessing");
				lastTimeStamp.put(databases[i], "");
		}
	}

	public void draw() {

		// The first frame only paints the message; the blocking HTTP loads begin on the next
		// frame.
		if (startup == true) {
			background(255);
			fill(0);
			text("Getting Data", margin, margin * 2 + 10);
			startup = false;
		}
		
		else {
			
			// First Time Get's the Data
			///////////////////////////
			if ((firstGet == true)) {
				for (int i = 0 ; i < databases.length ; i++) {						
					initializeAdcMap(server, databases[i]);
					background(255);
					drawAll();
				}
				// Returning here defers the timed check to the next frame, where time is still 0,
				// so current values are fetched straight after initialization.
				firstGet = false;
				return;
			}

			// Time To do the update!
			////////////////////////
			if (millis() > time) {
				
				// get new values and reset the timer
				time = millis() + 90000;
				fill(0);
	  			updateAll();
	  			drawit = true;
	  		}

			// Redraw the data accordingly
			/////////////////////////////
			if ((drawit == true) && (firstGet == false)) {
				background(255);
				drawAll();
				drawit = false;
			}					
		}
	}

	public void mouseReleased() {		
		// A click redraws without new data, so clearing lastTimeStamp keeps the next drawAll from
		// marking every database red as unchanged.
		for (int i = 0 ; i < databases.length ; i++) {
 				lastTimeStamp.put(databases[i], "");
		}
		dbIndexToDraw = (dbIndexToDraw + 1) % databases.length;	
 		drawit = true;
	}

	/**
	 * Reads the grouped "ave" view, whose row keys are [node, adcName], and builds the node maps.
	 * The placeholder "0" is inserted only for names not yet present, so a repeat call keeps
	 * existing values. A null reply marks the database "Access Failed", and parse errors are only
	 * printed.
	 */
	public void initializeAdcMap(String pServer, String pLocation) { 
		try 
		{
			// initialize the map with all the nodes
			String[] jstrings = loadStrings("http://" + pServer + ":5984/" + pLocation +
			"/_design/" + pLocation + "/_view/ave?group_level=2");
			if (jstrings != null) {
				String js = join(jstrings, "");
				JSONObject json = new JSONObject(js);
				// get the rows
				JSONArray rowArray = json.getJSONArray("rows");
				TreeMap locationMap = (TreeMap)worldMap.get(pLocation);
				for (int i = 0 ; i < rowArray.length() ; i++) {
					JSONObject rowObj = rowArray.getJSONObject(i);
					JSONArray rowKeyList = rowObj.getJSONArray("key");
					String nodeName = rowKeyList.getString(0);				
					String adcName = rowKeyList.getString(1);
					
					TreeMap adcMap = (TreeMap)locationMap.get(nodeName);
					// initialize the map if necessary
					if (adcMap == null) {
						locationMap.put(nodeName, new TreeMap());
						adcMap = (TreeMap)locationMap.get(nodeName);
					}

					// Put the 0 value in place if we aren't excluding the adcname
					if (exclude(adcName) == false) {
						if (adcMap.get(adcName) == null) {
							adcMap.put(adcName, "0");
						}					
						
						// Widths are measured with whatever font is current when this runs.
						float tw = textWidth(adcName);
						if (tw > widestAdcName) {
							widestAdcName = (int)tw;
						}
					}
				}	
			}	// end json =  null
			// Error No reply from the json
			else {
				timeStamp.put(pLocation, "Access Failed");
			}
		}

		catch (JSONException e) {println ("There was an error parsing the JSONObject.");};

	}


	/**
	 * For example, "RH Bath 2" is excluded while "RH Bath #2" is kept; the particle-count names
	 * are dropped only on an exact match.
	 */
	public Boolean exclude(String adcName) {
		// Exclude RH Bath entries without a '#' and the particle counts
		if (adcName.indexOf("RH Bath") == 0 && adcName.indexOf("#") < 0) {
				return true;
		}

		else if (adcName.compareTo("Ante Room Particle Count") == 0) {
				return true;
		}

		else if (adcName.compareTo("Particle Count") == 0) {
				return true;
		}
		return false;
	}
	
	public void decodeAdcValues(String pDbName, JSONObject json) { 

		try {
		    // The document time is in seconds and is multiplied by 1000 to give the milliseconds
		    // SimpleDateFormat expects.
		    long time = json.getInt("time");
		    SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy 'at' h:mm a");
		    timeStamp.put(pDbName, sdf.format(time * 1000));
		    
		    // node location
		    String nodeLocation = json.getString("title");	
		    // get the rows array
		    JSONArray rowArray = json.getJSONArray("adcs");
		    // for all the adcs
		    for (int i = 0; i < rowArray.length(); i++) {
		        JSONObject rowObj = rowArray.getJSONObject(i);
		        JSONArray names = rowObj.names();
		        // Each entry of "adcs" is an object whose first key is taken as the ADC name.
		        String adcName = names.getString(0);

		        if (exclude(adcName)) {
		     	} 
				else {
					// get the value
					String adcValue = rowObj.getString(adcName);
					float value = Float.parseFloat(adcValue);
					// Worked cases: 0.00045 becomes "4.500E-04", 12.3456 becomes "12.346", and
					// 5.0004 (fraction of at most 0.001) becomes "5.000E+00". Zero, whole numbers
					// and negative values (whose fraction is not above 0) keep their raw string.
					float fraction = Float.parseFloat(adcValue) % 1;
					if (value != 0) {
						if (abs(value) < 0.001) {
							adcValue = String.format("%.3E",Float.parseFloat(adcValue));
						}
						else if (fraction > 0) {
							if (fraction > 0.001f) {
								adcValue = String.format("%.3f", Float.parseFloat(adcValue));	
							}
							else {
								adcValue = String.format("%.3E",Float.parseFloat(adcValue));
							}
						}	
					}
					// put it in the map
					TreeMap locationMap = (TreeMap)worldMap.get(pDbName);
					TreeMap nodeMap = (TreeMap)locationMap.get(nodeLocation);
					// In the kinks may not have had initialize called to set up the Treemaps
					if (nodeMap == null) {
						locationMap.put(nodeLocation, new TreeMap());
						nodeMap = (TreeMap)locationMap.get(nodeLocation);
					}
					nodeMap.put(adcName, adcValue);
				}
			}   // ADCS loop
		}	  // </JSON TRY>
		catch (JSONException e) {println ("There was an error parsing the JSONObject.");};
	}

	/**
	 * Returns true to keep the node and false to have updateAll drop it. It stops at the first ADC
	 * whose window query finds a row, because the document fetched for that row updates the whole
	 * node through decodeAdcValues.
	 */
	public Boolean loadMostRecentAdcValues(String pServer, String pDbName, String pNodeName) {
		try {
			// for all the adcs
			TreeMap locationMap = (TreeMap)worldMap.get(pDbName);
			
			Boolean update = false;
			TreeMap nodeMap = (TreeMap)locationMap.get(pNodeName);			
			Set adcSet = nodeMap.entrySet();
			Iterator adcIter = adcSet.iterator();
		
			while (adcIter.hasNext()) {
				Map.Entry adcMap = (Map.Entry)adcIter.next();
			    String adcName = (String)adcMap.getKey();
			    
			    // Determine the most recent startkey and endkey
			    Calendar calendar = Calendar.getInstance();
			    TimeZone timeZone = calendar.getTimeZone();
			    int utcOffset = timeZone.getRawOffset();
			    // account for daylight saving time
			    if (timeZone.inDaylightTime(new Date())) {
			        utcOffset = utcOffset + timeZone.getDSTSavings();
			    }
			    // Example: at UTC-5 without DST, hours is -5 and minutes is 0, so a local time of
			    // 10:00 moves to 14:00, which is UTC minus one hour.
			    int hours = utcOffset / 1000 / 60 / 60;
			    int minutes = utcOffset / 1000 / 60 % 60;
			    calendar.add(Calendar.HOUR_OF_DAY, (-hours) - 1);
			    calendar.add(Calendar.MINUTE, -minutes);

				
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:00");
				    String endTimeString = sdf.format(calendar.getTime());	    
				    // The window runs from UTC minus one hour (end) to UTC plus one hour (start),
				    // formatted to the whole minute.
				    calendar.add(Calendar.HOUR_OF_DAY, 2);
				    String startTimeString = sdf.format(calendar.getTime());
				
				
				// create the url for the couch query
				// the start key uses the later time since the query is descending
				String startKeyString =  '"' + adcName + "," + pNodeName + "," + startTimeString + '"';
				startKeyString = startKeyString.replaceAll(Pattern.quote(" "), "%20");
				startKeyString = startKeyString.replaceAll(Pattern.quote("."), "");
				startKeyString = startKeyString.replaceAll(Pattern.quote("#"), "%23");
				String endKeyString =  '"' + adcName + "," + pNodeName + "," + endTimeString + '"';
					// Spaces are encoded and decimals removed for the URL
					endKeyString = endKeyString.replaceAll(Pattern.quote(" "), "%20");
					endKeyString = endKeyString.replaceAll(Pattern.quote("."), "");
					endKeyString = endKeyString.replaceAll(Pattern.quote("#"), "%23");
				String couchStr = "http://" + pServer + ":5984/" + pDbName + "/" + "_design/history/_view/values?startkey=" + 
									startKeyString + "&endkey=" + endKeyString + "&limit=60&descending=true";
					String[] jstrings = loadStrings(couchStr);
					// Error No reply from the couch: keep the node and show the failure
					if (jstrings == null) {
						// A failed fetch returns true, so the node stays listed while the status
						// line shows the failure.
						timeStamp.put(pDbName, "Access Failed");
						return true;
					}
					String js = join(jstrings, "");
					JSONObject jobj = new JSONObject(js);
					JSONArray rowArray = jobj.getJSONArray("rows");
					// use the most recent row
					if (rowArray.length() > 0) {				
					JSONObject rowObj = rowArray.getJSONObject(0);
					
					String idString = rowObj.getString("id");
					
					couchStr = "http://" + pServer + ":5984/" + pDbName + "/" + idString ;
					jstrings = loadStrings(couchStr);
					if (jstrings == null) {
						timeStamp.put(pDbName, "Access Failed");
						return true;
					}
					js = join(jstrings, "");
					jobj = new JSONObject(js);
					decodeAdcValues(pDbName, jobj);
					update = true;
					return update;
					}
				}
		
			
			// False is reached only when no ADC found a row in the window, or when the node map is
			// empty.
			return update;
	}	// </JSON TRY>
	catch (JSONException e) {println ("There was an error parsing the JSONObject."); return true;}
}

	
	
	/**
	 * Nodes for which loadMostRecentAdcValues returns false are removed through the iterator, so
	 * they stop being drawn and polled.
	 */
	public void updateAll() {

			Set worldSet = worldMap.entrySet();
			Iterator worldIter = worldSet.iterator();
			while (worldIter.hasNext()){
				Map.Entry tree = (Map.Entry)worldIter.next();
				TreeMap locationMap = (TreeMap)tree.getValue();
				String locationName = (String)tree.getKey();

				Set locationSet = locationMap.entrySet();
				Iterator locationIter = locationSet.iterator();
				while (locationIter.hasNext()) {
					Map.Entry nodeMap = (Map.Entry)locationIter.next();
					String nodeName = (String)nodeMap.getKey();
					Boolean update = loadMostRecentAdcValues(server, locationName, nodeName);	
					if (update == false) {
						locationIter.remove();
					}
				}	// node loop
			} // world loop
	}  // update all


	/**
	 * Draws the server line, then one status line per database, then the nodes and values of
	 * databases[dbIndexToDraw]. It also records each status into lastTimeStamp for the next call's
	 * comparison.
	 */
	public void drawAll() {		
		
			textFont(f);
			
			int yCnt = 2 * textHeight;
			
			
			text("Server", margin, yCnt);
			text(server, margin + 100, yCnt);
			
			yCnt += 2 * textHeight;
			
			Set worldSet = worldMap.entrySet();
			Iterator worldIter = worldSet.iterator();
			while (worldIter.hasNext()){
				Map.Entry tree = (Map.Entry)worldIter.next();
				TreeMap myTree = (TreeMap)tree.getValue();
				String treeName = (String)tree.getKey();
				text(treeName, margin, yCnt);

			    String timeString = (String)timeStamp.get(treeName);
			    String lastTimeString = (String)lastTimeStamp.get(treeName);
				// The data base is currently being accessed
				if (timeString == "Accessing") {
					  fill(0xffaaaaaa);						  	
				}
				
			    else if (timeString == "Access Failed") {
					  fill(0xffff0000);						  	
				}
				
			    else {
				    if (lastTimeString.length() == 0) {
				    }
				    else if (timeString.compareTo(lastTimeString) == 0) {
					  fill(0xffff0000);			  	
				    }
				    	
			    }
			    lastTimeStamp.put(treeName, timeString);
				
				text(timeString, margin + 130, yCnt);
				
				// set the color back to black
				fill(0);
				yCnt += textHeight;
			}

			//LOOK IN THIS tree
			TreeMap myTree = (TreeMap)worldMap.get(databases[dbIndexToDraw]);
			Set mySet = myTree.entrySet();
			Iterator myIter = mySet.iterator();
			yCnt += textHeight;
			text("-------------------------------------------------------------------", margin, yCnt);
			yCnt +=  textHeight;
			
			// An empty node map, for example after every node was dropped, shows the red "No Data"
			// line instead of the heading.
			if (myIter.hasNext() == false) {
				fill(0xffff0000);
			    text("No Data received for " + databases[dbIndexToDraw], margin, yCnt);
			    fill(0);
			}
		    
			else {
			    text("Current Values for " + databases[dbIndexToDraw], margin, yCnt);
			}
		     
		
	  
				
			// set the color to grey if it is currently being accessed
			if (timeStamp.get(databases[dbIndexToDraw]) == "Accessing") {
				  fill(0xffaaaaaa);						  					
			}
		    else { fill(0);	}
			yCnt += 2 * textHeight;
			
			while (myIter.hasNext()) {

				Map.Entry nodeMap = (Map.Entry)myIter.next();
				String nodeName = (String)nodeMap.getKey();

				myTree = (TreeMap)nodeMap.getValue();
				text(nodeName, margin, yCnt);
				yCnt += (int)(1.5 * textHeight);

				Set adcSet = myTree.entrySet();
				Iterator adcIter = adcSet.iterator();						
				while (adcIter.hasNext()) {
					Map.Entry adcMap = (Map.Entry)adcIter.next();
					String adcName = (String)adcMap.getKey();
					String adcValue = (String)adcMap.getValue();
					
					text(adcName, margin + 20, yCnt);
					// Values start 20 pixels past the widest name, so every value column lines up.
					text(adcValue, margin + 20 + widestAdcName + 20, yCnt);
					
					yCnt += textHeight;
				}
				yCnt += textHeight;
			}
			
			// The closing divider is drawn one line up, inside the blank gap left after the last
			// node.
			text("-------------------------------------------------------------------", margin, yCnt - textHeight);
			yCnt += 10;
			
		    fill(0, 0, 255);
			text("--Click anywhere cycle thru databases--", margin, yCnt);

			
			fill(100, 100, 100);
		    textFont(fSmall);

			text(version, 3, height- 3);
			fill(0);		

	}
	

  /**
   * Launches the sketch with a white background.
   */
  static public void main(String args[]) {
    PApplet.main(new String[] { "--bgcolor=#FFFFFF", "MJDMonitor" });
  }
}

package mobi.evraren.guideu.data;

import android.content.Context;
import android.util.Log;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import mobi.evraren.guideu.R;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Route with its ordered spots, images, length, travel time and line colour, plus a path geometry
 * stored as JSON. The constructor rewrites the spatial reference text in that JSON once.
 * getGeomJSON then builds a copy with each point's two coordinates swapped, and getEsriGeometry
 * parses that copy, so the stored string never changes after construction. Name and description
 * stay null until setTexts is called.
 */
public class Route implements Serializable {
	
	private static final long serialVersionUID = -4239083631074324106L;

	
	private int id;
	private String name;
	private String description;
	private ArrayList<Spot> spots;
	private ArrayList<String> images;
	
	private int distance;
	private int travelTimeHours;
	private int travelTimeMinutes;
	private String lineColor;

    private String geomJson;
	
	public Route(
			int id,
			String lineColor,
			int distance,
			int travelTimeHours,
			int travelTimeMinutes, String geomJson){
		
		this.id = id;
		this.lineColor = lineColor;
		this.distance = distance;
		this.travelTimeHours = travelTimeHours;
		this.travelTimeMinutes = travelTimeMinutes;
        // Replaces every occurrence of the text 900913 with 4326; geomJson must be non-null or
        // this line throws.
        this.geomJson = geomJson.replace("900913", "4326");
		this.images = new ArrayList<String>();
		this.spots = new ArrayList<Spot>();
	}
	
	public void setTexts(String name, String description){
		this.name = name;
		this.description = description;
	}

    // returns the stored JSON with the two coordinates of every path point swapped
    public String getGeomJSON(){
    JSONObject input = null;
        String geomJson = this.geomJson;
        try {
            input = new JSONObject(geomJson);
            // Swaps only the first path; any further paths keep their coordinate order.
            JSONArray arr = input.getJSONArray("paths").getJSONArray(0);
            for (int i = 0 ; i < arr.length() ; i++){
                double y = arr.getJSONArray(i).getDouble(0);
                double x = arr.getJSONArray(i).getDouble(1);
                // Overwrites both slots of the point in place, so [10.5, 45.2] becomes [45.2,
                // 10.5].
                arr.getJSONArray(i).put(0, x).put(1, y);
            }
            // Reassigned only after the whole loop, so an exception partway through returns the
            // stored, unswapped string.
            geomJson = input.toString();
            Log.i("HelloWorld", "success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return geomJson;
    }
	
	public void addImage(String filename) {
        this.images.add(filename);
    }
	
	public int getSpotIndex(Spot spot){
		int index = -1;
		
		for (int i = 0 ; i < spots.size() ; ++i){
			Spot temp = spots.get(i);
			// Matches by object id, not by reference; -1 means the spot is not on the route.
			if (temp.getObjectId() == spot.getObjectId()){
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	public ArrayList<Spot> getSpots(){
		return spots;
	}
	
	public String getColor(){
		return lineColor;
	}
	
	public String getName(){
		return name;
	}
	
	public int getSpotCount(){
		return spots.size();
	}
	
	public double getLengthInKilometres(){
		// Casting before dividing keeps the fraction, so 2500 gives 2.5 rather than 2.
		return (double) distance/1000;
	}
	
	public String getDuration(Context context){
		// Fills the string resource's placeholders with hours and then minutes.
		return context.getString(R.string.text_route_duration, travelTimeHours, travelTimeMinutes);
	}
	
	public String getPrimaryImageUri(){
		return images.isEmpty() ? null : images.get(0);
	}

    public void addSpot(Spot spot) {
        spots.add(spot);
    }

    public String getStartSpotName() {
        // Needs at least one spot; an empty route throws IndexOutOfBoundsException here and in
        // getEndSpotName.
        return spots.get(0).getName();
    }

    public String getEndSpotName() {
        return spots.get(spots.size() - 1).getName();
    }

    public String getInfo() {
        return description;
    }

    public int getRouteId() {
        return id;
    }
       
    @SuppressWarnings("deprecation")
	public Geometry getEsriGeometry(){
    	// Parses the swapped copy. The stored geomJson stays as read.
    	String geomJson = getGeomJSON();
            // init the factory
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory jfactory = mapper.getJsonFactory();
            // Stays null if creating the parser fails, and is still passed to jsonToGeometry.
            JsonParser jp = null;
            try {
				jp = jfactory.createJsonParser( geomJson );
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

            // parse into geometry
            return GeometryEngine.jsonToGeometry( jp ).getGeometry();
    }

	public Spot getSpotWithId(int id) {
		for(Spot spot : spots) {
			// Linear scan by object id that returns null when no spot matches.
			if(spot.getObjectId() == id) {
				return spot;
			}
		}
        return null;
	}

    public ArrayList<String> getImageUris() {
        return images;
    }

    public int getImageUriIndexByUri(String imageUri) {
        return images.indexOf(imageUri);
    }
}

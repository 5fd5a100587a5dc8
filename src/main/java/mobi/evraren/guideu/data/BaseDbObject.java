/*
 * Holds the shared fields of a map object loaded from the database. It derives contact details,
 * coordinates and an Esri geometry from its stored JSON strings on each call. Name and description
 * are set only through setTexts, and images grow only through addImage, so both stay empty until
 * supplied. Parse failures are printed and turned into null or 0 rather than thrown.
 */
package mobi.evraren.guideu.data;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.GeometryEngine;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseDbObject implements Serializable {

    private static final long serialVersionUID = -4239083631084328706L;

    protected int id;
    /**
     * Stored as an integer flag; isMustSee treats only the value 1 as true.
     */
    protected int isMustSee;
    protected String name;
    protected String description;
    protected String address;
    protected String openDateTime;
    /**
     * JSON object expected to hold the keys phone, email and www; every contact getter parses it
     * again.
     */
    protected String infoFieldsJson;
    protected String geomJson;
    protected ArrayList<String> images;

    private static final String JSON_KEY_PHONE = "phone";
    private static final String JSON_KEY_EMAIL = "email";
    private static final String JSON_KEY_HOMEPAGE = "www";

    public BaseDbObject(
            int id,
            int isMustSee,
            String address,
            String openDateTime,
            String infoFieldsJson,
            String geomJson) {

        this.id = id;
        this.isMustSee = isMustSee;
        this.address = address;
        this.openDateTime = openDateTime;
        this.infoFieldsJson = infoFieldsJson;
        this.geomJson = geomJson;
        this.images = new ArrayList<String>();
    }

    public int getObjectId() {
        return id;
    }

    public void setTexts(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getEmail() {
        String email = null;
        try {
            JSONObject jsonObject = new JSONObject(infoFieldsJson);
            // getString throws when the key is absent, so a missing email ends as null, the same
            // as unparsable JSON.
            email = jsonObject.getString(JSON_KEY_EMAIL);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return email;
    }

    public boolean isMustSee() {
        return isMustSee == 1;
    }

    public String getPhone() {
        String phoneNumber = null;
        try {
            JSONObject jsonObject = new JSONObject(infoFieldsJson);
            phoneNumber = jsonObject.getString(JSON_KEY_PHONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return phoneNumber;
    }

    public String getHomepage() {
        String homepage = null;
        try {
            JSONObject jsonObject = new JSONObject(infoFieldsJson);
            homepage = jsonObject.getString(JSON_KEY_HOMEPAGE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return homepage;
    }

    public void addImage(String filename) {
        images.add(filename);
    }

    public String getAddress() {
        return address;
    }

    public Geometry getEsriGeometry(){
        // init the factory
        ObjectMapper mapper = new ObjectMapper();
        JsonFactory jfactory = mapper.getJsonFactory();
        // Stays null if creating the parser fails, and is then still handed to jsonToGeometry.
        JsonParser jp = null;
        try {
            jp = jfactory.createJsonParser(geomJson);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // parse into geomtery
        return GeometryEngine.jsonToGeometry(jp).getGeometry();
    }
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ArrayList<String> getImageUris() {
        // Returns the live list, so a caller's changes alter this object's images.
        return images;
    }

    public int getImageUriIndexByUri(String imageUri) {
        // Returns -1 when the uri is not stored.
        return images.indexOf(imageUri);
    }

    public String getPrimaryImageUri() {
        return images.isEmpty() ? null : images.get(0);
    }

    public double getLatitude() {
        double latitude = 0;
        try {
            // Reads the JSON key "x"; a missing key or bad JSON yields 0.
            latitude = new JSONObject(geomJson).getDouble("x");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return latitude;
    }
    public double getLongitude(){
        double longitude = 0;
        try {
            // Reads the JSON key "y", with the same fallback to 0.
            longitude = new JSONObject(geomJson).getDouble("y");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return longitude;
    }

}

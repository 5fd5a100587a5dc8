package mobi.evraren.guideu.data;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Map layer grouping POIs under an id, a name and an icon; objects are added one at a time and
 * looked up by POI id.
 */
public class LayerInfo {
    private ArrayList<POI> objects;
    private int layerId;
    private String layerName;
    private String icon;

    public LayerInfo(int layerId, String layerName, String icon) {
        this.layerId = layerId;
        this.layerName = layerName;
        this.icon = icon;
        this.objects = new ArrayList<POI>();
    }

    public void addObject(POI mapObject) {
        objects.add(mapObject);
    }

    public int getLayerId() {
        return layerId;
    }

    public String getLayerName() {
        return layerName;
    }

    public ArrayList<POI> getObjects() {
        return objects;
    }

    public String getIcon() {
        return icon;
    }

    public boolean hasData() {
        // False for a blank name or for a layer with no POIs yet.
        return !TextUtils.isEmpty(layerName) &&
                objects != null &&
                objects.size() != 0;
    }

    public POI getPOIByPoiId(int poiId) {
        // Linear scan that returns the first POI whose object id matches, or null when none does.
        for (POI poi : objects) {
            if (poi.getObjectId() == poiId) {

                return poi;
            }
        }
        return null;
    }

}
